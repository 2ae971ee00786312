/*
 * Tests checkout. A successful checkout takes the emeralds, uses up the offer, gives the seller
 * XP, and hands the cargo to a nearby villager as the courier. Each precondition that fails leaves
 * the cart, the inventory and the chunk tickets as they were. A seller that cannot be found is
 * waited for at most 200 ticks. Seller chunk (0, 0) being loaded or not is the test's sign of
 * whether a checkout ticket is still held.
 */
package dev.lorvibex.delivery;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.delivery.DeliveryPackets.Action;
import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.village.VillageLedger;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class CheckoutTest extends DeliveryGame {
    private boolean sellerChunkLoaded() {
        // The seller stands in chunk (0, 0), which stays loaded only while a ticket or the player
        // keeps it.
        return level.hasChunk(0, 0);
    }

    @Test void checkoutPaysTheSellerAndHandsTheCartToACourier() {
        // This nearby nitwit is expected to become the courier.
        Villager nitwit = villager("nitwit", 1, 4.5, 4.5);
        order(1, 2);
        request(Action.COLOR, 0, "purple");
        request(Action.CHECKOUT, 0, "purple");
        assertEquals("transit", view().status());
        assertTrue(view().active());
        assertTrue(view().rows().isEmpty());
        // Two uses at 3 emeralds each take 6 of the starting 64, leaving 58.
        assertEquals(64 - 2 * 3, count(Items.EMERALD));
        assertEquals(2, seller.getOffers().get(1).getUses());
        // Each use gives the seller 15 XP.
        assertEquals(2 * 15, seller.getVillagerXp());
        var shipment = DeliveryLedger.get(game.server).player(player.getUUID());
        assertEquals(nitwit.getUUID(), shipment.courier());
        assertEquals(2, shipment.cargo().size());
        assertTrue(shipment.cargo().get(0).is(Items.WHEAT));
        assertTrue(nitwit.entityTags().contains(DeliveryService.COURIER_TAG));
        assertTrue(nitwit.getItemBySlot(EquipmentSlot.CHEST).is(LorviBex.BACKPACKS.get("purple")));
        order(1, 1); // nothing changes while a shipment is active
        assertTrue(view().rows().isEmpty());
    }

    @Test void eachFailureLeavesTheInventoryAndReleasesTheTickets() {
        order(1, 1); // two lines of one offer: the first passes, the second fails
        order(1, 1);
        // The player moves 300 blocks away so the seller's chunk unloads; the checkout must then
        // load it itself.
        player.snapTo(300.5, ground(300, 0), 0.5, 0, 0);
        game.tick(5);
        assertFalse(sellerChunkLoaded());
        List<String> before = inventory();
        MerchantOffer offer = seller.getOffers().get(1);
        UUID village = VillageLedger.get(game.server).liveVillage(seller).id();
        var ledger = DeliveryLedger.get(game.server);
        UUID other = UUID.randomUUID();
        // Each setup breaks one condition and undoes the one before: 5 emeralds cannot pay 6; 1
        // use left cannot cover two lines; a new cost gives `changed`; a sleeping seller gives
        // `unavailable`; another active shipment in the village gives `busy`; an item held on the
        // cursor gives `cursor`.
        Runnable[] setups = {
                () -> player.getInventory().setItem(5, new ItemStack(Items.EMERALD, 5)),
                () -> { player.getInventory().setItem(5, new ItemStack(Items.EMERALD, 64)); for (int i = 0; i < 11; i++) offer.increaseUses(); },
                () -> { offer.resetUses(); seller.getOffers().set(1, new MerchantOffer(new ItemCost(Items.EMERALD, 4), new ItemStack(Items.WHEAT, 8), 12, 15, 0.05F)); },
                () -> { seller.getOffers().set(1, offer); seller.startSleeping(seller.blockPosition()); },
                () -> { seller.stopSleeping(); ledger.put(new DeliveryLedger.Shipment(other, other, village, Level.OVERWORLD.identifier(),
                        BlockPos.ZERO, BlockPos.ZERO, other, "blue", List.of(), true, false, false)); },
                () -> { ledger.remove(other); player.containerMenu.setCarried(new ItemStack(Items.STICK)); },
        };
        String[] statuses = {"payment", "stock", "changed", "unavailable", "busy", "cursor"};
        for (int i = 0; i < setups.length; i++) {
            setups[i].run();
            List<String> now = inventory();
            request(Action.CHECKOUT, 0, "blue");
            assertEquals(statuses[i], view().status());
            assertEquals(2, view().rows().size());
            // Inventory is captured after each setup, since the setups change it themselves.
            assertEquals(now, inventory(), statuses[i]);
            // A failed checkout must release any ticket it took on the seller's chunk.
            assertFalse(sellerChunkLoaded(), statuses[i]);
        }
        player.containerMenu.setCarried(ItemStack.EMPTY);
        // With the cursor empty and every condition met, the same cart goes through.
        request(Action.CHECKOUT, 0, "blue");
        assertEquals("transit", view().status());
        assertNotEquals(before, inventory());
    }

    @Test void aCheckoutWaitsForItsSellersAtMost200Ticks() {
        order(1, 2);
        player.snapTo(300.5, ground(300, 0), 0.5, 0, 0);
        // The seller entity is removed while the village index still lists it, so the checkout
        // keeps searching.
        seller.discard(); // its chunk unloaded, as the index still has it alive
        game.tick(5);
        request(Action.CHECKOUT, 0, "blue");
        assertEquals("checking", view().status());
        assertTrue(sellerChunkLoaded());
        // Still `checking` through 180 ticks, then `unavailable` within 40 more: the 200-tick
        // limit, as the name says.
        assertFalse(tickUntil(180, () -> !view().status().equals("checking")));
        assertTrue(tickUntil(40, () -> view().status().equals("unavailable")));
        // No emeralds were taken, and the chunk ticket was dropped.
        assertEquals(64, count(Items.EMERALD));
        assertFalse(sellerChunkLoaded());
    }

    private List<String> inventory() {
        // Compares the first 36 slots as strings, so a change in item, count or components shows
        // up.
        return IntStream.range(0, 36).mapToObj(i -> player.getInventory().getItem(i).toString()).toList();
    }
}
