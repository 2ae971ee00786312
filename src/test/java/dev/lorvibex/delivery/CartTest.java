/*
 * Tests editing a delivery cart through phone packets: adding offers, changing quantities, colour,
 * remove, clear, and checkout. Every quantity change sends the row's seller, its offer and the
 * quantity the client last saw. This lets the server drop stale edits and check raises against the
 * offer's live remaining uses, less the other lines on that offer. The status string from the view
 * records how each request ended. The tests also check request throttling, the single-village
 * rule, and that the cart freezes while a checkout is pending.
 */
package dev.lorvibex.delivery;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.client.ClientDelivery;
import dev.lorvibex.delivery.DeliveryPackets.Action;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.Test;

class CartTest extends DeliveryGame {
    private void quantity(int row, int expected, int quantity) {
        var line = view().rows().get(row);
        // `expected` is the quantity the client saw; the server compares it with the current line
        // before applying the change.
        send(new DeliveryPackets.Quantity(phone, row, line.seller(), line.offer(), expected, quantity));
    }

    private int quantityOf(int row) {
        return view().rows().get(row).quantity();
    }

    @Test void theCartIsEditedFromThePhone() {
        order(1, 2);
        assertEquals("added", view().status());
        assertEquals(2, quantityOf(0));
        assertTrue(view().rows().get(0).result().is(Items.WHEAT));
        // Goes through the client sender, then ticks so the packet reaches the server.
        ClientDelivery.quantity(phone, 0, view().rows().get(0), 5);
        game.tick(5);
        assertEquals("updated", view().status());
        assertEquals(5, quantityOf(0));
        request(Action.COLOR, 0, "green");
        assertEquals("green", view().color());
        order(1, 1);
        assertEquals(2, view().rows().size());
        request(Action.REMOVE, 0, "green");
        assertEquals(1, view().rows().size());
        // After removing row 0, the later line with quantity 1 moves up to row 0.
        assertEquals(1, quantityOf(0));
        order(1, 3);
        request(Action.CLEAR, 0, "green");
        assertTrue(view().rows().isEmpty());
        assertEquals("idle", view().status());
    }

    @Test void aRaiseNeedsLiveStockLessTheOtherLinesAndTheLineTheClientSaw() {
        order(1, 4);
        order(1, 4);
        quantity(0, 4, 9); // 12 uses: 9 + 4 is too many
        assertEquals("stock", view().status());
        quantity(0, 4, 8);
        assertEquals("updated", view().status());
        assertEquals(8, quantityOf(0));
        quantity(0, 4, 7); // the client saw 4, the line is 8: dropped
        assertEquals(8, quantityOf(0));
        MerchantOffer offer = seller.getOffers().get(1);
        // 11 of the offer's 12 uses are gone, leaving a single use.
        for (int i = 0; i < 11; i++) offer.increaseUses();
        quantity(0, 8, 2); // lowering always passes
        assertEquals(2, quantityOf(0));
        quantity(1, 4, 5);
        assertEquals("stock", view().status());
        // A replacement offer with a different cost and result makes the row's stored offer stale,
        // so the answer is `changed` instead of `stock`.
        seller.getOffers().set(1, new MerchantOffer(new ItemCost(Items.EMERALD, 3), new ItemStack(Items.WHEAT, 9), 12, 15, 0.05F));
        quantity(1, 4, 3);
        assertEquals("changed", view().status());
        seller.getOffers().remove(1);
        quantity(1, 4, 3);
        assertEquals("unavailable", view().status());
        // A refused update leaves row 1 at its old quantity of 4.
        assertEquals(4, quantityOf(1));
    }

    @Test void requestsAreThrottledAndTheCartKeepsToOneVillageAndFreezesWhileCheckingOut() {
        order(1, 2);
        ClientDelivery.request(phone, Action.COLOR, 0, "pink");
        // Two requests in a row: only the first, pink, is applied, so quickly repeated requests
        // are dropped.
        ClientDelivery.request(phone, Action.COLOR, 0, "black");
        game.tick(5);
        assertEquals("pink", view().color());
        var far = villager("farmer", 3, 150.5, 0.5);
        // A seller 150 blocks away belongs to another village, so it cannot join this cart.
        DeliveryService.add(player, phone, far, 1, 1);
        game.tick(2);
        assertEquals("same_village", view().status());
        seller.discard(); // unloaded: the checkout waits for it
        request(Action.CHECKOUT, 0, "pink");
        assertEquals("checking", view().status());
        // While checking out, clear and quantity requests are ignored: the line stays at 2 and the
        // status stays `checking`.
        request(Action.CLEAR, 0, "pink");
        quantity(0, 2, 1);
        assertEquals(2, quantityOf(0));
        assertEquals("checking", view().status());
    }
}
