/*
 * Checks how a delivery quote is worked out from a merchant menu and an offer index. The returned
 * TradeQuote holds how many trades can be ordered, how many the offer has left, and the limit that
 * set the first number.
 */
package dev.lorvibex.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.lorvibex.GameTest;
import dev.lorvibex.trade.TradeQuote.Limit;

import java.util.Optional;

import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.junit.jupiter.api.Test;

class TradeQuoteTest extends GameTest {
    @Test
    void theDeliveryQuotePoolsPaymentSlotsAndInventoryWithinStockAndTheOrderLimit() {
        // A menu built directly on the player's inventory, with no villager behind it.
        MerchantMenu menu = new MerchantMenu(1, player.getInventory());
        MerchantOffers offers = new MerchantOffers();
        // A book for an emerald, 100 in stock; a book for 2 emeralds and 3 paper, 6 of 10 left.
        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), new ItemStack(Items.BOOK), 100, 1, 0.05F));
        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 2), Optional.of(new ItemCost(Items.PAPER, 3)), new ItemStack(Items.BOOK), 4, 10, 1, 0.05F, 0, 0));
        menu.setOffers(offers);
        assertEquals(new TradeQuote(0, 0, Limit.UNAVAILABLE), TradeQuote.delivery(null, 0));
        // No menu at all, or an index past the two offers, quotes as unavailable.
        assertEquals(new TradeQuote(0, 0, Limit.UNAVAILABLE), TradeQuote.delivery(menu, 2));

        menu.getSlot(0).set(new ItemStack(Items.EMERALD, 10));
        player.getInventory().setItem(4, new ItemStack(Items.EMERALD, 20));
        player.getInventory().setItem(20, new ItemStack(Items.PAPER, 10));
        // Offer 0 pools 10 emeralds in the payment slot with 20 in the inventory: 30 trades at one
        // emerald each, under its 100 stock. Offer 1 could take 30 / 2 = 15 from the emeralds but
        // only 10 / 3 = 3 from the paper, so payment caps it at 3 of 6.
        assertEquals(new TradeQuote(30, 100, Limit.PAYMENT), TradeQuote.delivery(menu, 0));
        assertEquals(new TradeQuote(3, 6, Limit.PAYMENT), TradeQuote.delivery(menu, 1));
        player.getInventory().setItem(5, new ItemStack(Items.EMERALD, 64));
        player.getInventory().setItem(21, new ItemStack(Items.PAPER, 64));
        // With 94 emeralds, offer 0 stops at the order limit of 64; offer 1 could pay for 47 and
        // 24 but has only 6 left.
        assertEquals(new TradeQuote(64, 100, Limit.ORDER_LIMIT), TradeQuote.delivery(menu, 0));
        assertEquals(new TradeQuote(6, 6, Limit.STOCK), TradeQuote.delivery(menu, 1));
        // Quoting takes nothing; an item on the cursor blocks the order.
        assertEquals(10, menu.getSlot(0).getItem().getCount());
        menu.setCarried(new ItemStack(Items.PAPER));
        assertEquals(new TradeQuote(0, 6, Limit.CURSOR), TradeQuote.delivery(menu, 1));
    }
}
