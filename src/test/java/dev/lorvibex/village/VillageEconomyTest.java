/*
 * Checks the village benefits applied to merchant offers. A chartered village gives its residents'
 * emerald prices a discount and their stock a multiplier. The benefits are applied when trade
 * starts and on each 20-tick economy step, and are removed for a villager that has left the
 * village. The second test sets the benefits by hand and follows them through uses, demand,
 * out-of-stock, the network codec and copies.
 */
package dev.lorvibex.village;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.Test;

class VillageEconomyTest extends GameTest {
    /**
     * Adds a trade of 20 emeralds for a book with 12 uses and returns that same object, so the
     * test sees every later change to it.
     */
    static MerchantOffer offer(Villager villager) {
        MerchantOffer offer = new MerchantOffer(new ItemCost(Items.EMERALD, 20), new ItemStack(Items.BOOK), 12, 1, 0.05F);
        villager.getOffers().add(offer);
        return offer;
    }

    void tickToEconomy() {
        // Ticks once, then up to 20 more until game time is a multiple of 20. The first tick keeps
        // a call made on such a tick from returning at once.
        game.tick();
        tickUntil(20, () -> level.getGameTime() % 20 == 0);
    }

    @Test
    void offersTakeTheVillageBenefitsOnTradeStartAndEveryTwentyTicksAndLoseThemOutsideIt() {
        phone("red");
        List<Villager> residents = village(VillageGrowth.BASE, 5, 0, 0);
        // Moves the first resident next to the player so it can be traded with.
        residents.get(0).snapTo(2.5, ground(2, 0), 0.5, 0, 0);
        MerchantOffer sold = offer(residents.get(0));
        tickToEconomy();
        assertEquals(20, sold.getCostA().getCount());
        assertEquals(12, sold.getMaxUses());

        // Chartered: 5% off emerald prices, 1.25 times the stock; the client's menu shows the same.
        player.interactOn(residents.get(0), InteractionHand.MAIN_HAND);
        // Starting trade applies the benefits at once: 20 × 0.95 = 19 emeralds and 12 × 1.25 = 15
        // uses.
        assertEquals(19, sold.getCostA().getCount());
        assertEquals(15, sold.getMaxUses());
        game.tick(2);
        // Finds the same offer in the client's menu by its index in the villager's list.
        MerchantOffer shown = ((MerchantMenu) game.client.player.containerMenu).getOffers().get(residents.get(0).getOffers().indexOf(sold));
        assertEquals(19, shown.getCostA().getCount());
        assertEquals(15, shown.getMaxUses());

        MerchantOffer other = offer(residents.get(1));
        tickToEconomy();
        assertEquals(19, other.getCostA().getCount());
        // At x 140 the villager is outside the village, so the next step restores 20 emeralds and
        // 12 uses.
        residents.get(1).snapTo(140.5, ground(140, 0), 0.5, 0, 0);
        tickToEconomy();
        assertEquals(20, other.getCostA().getCount());
        assertEquals(12, other.getMaxUses());
    }

    @Test
    void benefitsScaleStockEverywhereItIsReadKeepClientsInAgreementAndSurviveCopies() {
        MerchantOffer offer = new MerchantOffer(new ItemCost(Items.EMERALD, 20), new ItemStack(Items.BOOK), 12, 1, 0.05F);
        ((VillageOffer) offer).lorvibex$benefits(0.10, 1.5);
        // A 10% discount on 20 gives 18, and 12 × 1.5 gives 18 uses.
        assertEquals(18, offer.getCostA().getCount());
        assertEquals(18, offer.getMaxUses());
        for (int i = 0; i < 12; i++) offer.increaseUses();
        // Twelve uses are not out of stock, because the scaled limit is 18.
        assertFalse(offer.isOutOfStock());
        offer.updateDemand();
        // Demand is worked out against the scaled limit: 12 uses minus the 6 still left of 18.
        assertEquals(12 - 6, offer.getDemand());
        offer.setToOutOfStock();
        // Setting the offer out of stock fills the scaled 18 uses, not the base 12.
        assertEquals(18, offer.getUses());
        assertTrue(offer.isOutOfStock());

        // Demand 6 raises the base to 26; a special difference of -3 makes it 23, discounted to 21.
        offer.resetUses();
        offer.addToSpecialPriceDiff(-3);
        // 23 × 0.9 = 20.7, which comes out as 21.
        assertEquals(21, offer.getCostA().getCount());
        var bytes = Unpooled.buffer();
        MerchantOffer.STREAM_CODEC.encode(new RegistryFriendlyByteBuf(bytes, RegistryAccess.INSTANCE), offer);
        // The decoded offer shows the same price and stock, so the benefits travel with the offer
        // to the client.
        MerchantOffer client = MerchantOffer.STREAM_CODEC.decode(new RegistryFriendlyByteBuf(bytes, RegistryAccess.INSTANCE));
        assertEquals(21, client.getCostA().getCount());
        assertEquals(18, client.getMaxUses());
        // A copy keeps the benefits too.
        MerchantOffer copy = offer.copy();
        assertEquals(21, copy.getCostA().getCount());
        assertEquals(18, copy.getMaxUses());

        // Other currencies keep their price; a use limit below one is not scaled.
        MerchantOffer bought = new MerchantOffer(new ItemCost(Items.WHEAT, 20), new ItemStack(Items.EMERALD), 0, 1, 0.05F);
        ((VillageOffer) bought).lorvibex$benefits(0.15, 2);
        bought.addToSpecialPriceDiff(-2);
        // Wheat gets no discount: 20 - 2 = 18 comes from the special difference alone.
        assertEquals(18, bought.getCostA().getCount());
        assertEquals(-2, bought.getSpecialPriceDiff());
        assertEquals(0, bought.getMaxUses());
    }
}
