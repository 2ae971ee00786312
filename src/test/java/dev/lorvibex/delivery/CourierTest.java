/*
 * Tests a shipment from checkout to hand-over: the shipment first moves in steps, then becomes a
 * physical courier that walks to the player. It also checks that the courier ignores damage,
 * targeting, trading and its own AI, and that the HUD tracker shows only while conditions hold.
 * Other tests restart the world to check what survives. `shipFar` places the player 300 blocks
 * from the seller so the shipment must travel. `start` reloads the saved world and rebinds the
 * `game`, `level` and `player` fields, which the other helpers read.
 */
package dev.lorvibex.delivery;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.delivery.DeliveryPackets.Action;
import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.phone.PhoneItem;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.GameSession;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;

class CourierTest extends DeliveryGame {
    private DeliveryLedger.Shipment shipment() {
        return DeliveryLedger.get(game.server).player(player.getUUID());
    }

    private Villager courierEntity() {
        // Null when there is no shipment or when the courier entity is not loaded in this level.
        return shipment() == null ? null : level.getEntity(shipment().courier()) instanceof Villager v ? v : null;
    }

    /** Orders, moves the player 300 blocks east and checks out in yellow. */
    private void shipFar() {
        order(1, 2);
        request(Action.COLOR, 0, "yellow");
        player.snapTo(300.5, ground(300, 0), 0.5, 0, 0);
        request(Action.CHECKOUT, 0, "yellow");
        assertEquals("transit", view().status());
    }

    @Test void theShipmentTravelsThenItsCourierWalksToThePlayer() {
        shipFar();
        int start = shipment().position().getX();
        tickUntil(25, () -> shipment().position().getX() != start);
        // The shipment's position moves in steps of 20 blocks.
        assertEquals(start + 20, shipment().position().getX());
        level.setBlock(new BlockPos(202, 64, 0), Blocks.WATER.defaultBlockState(), 3); // where it would stop: wet
        assertTrue(tickUntil(300, () -> shipment().physical()));
        Villager courier = courierEntity();
        BlockPos at = courier.blockPosition();
        assertEquals(new BlockPos(200, 65, 0), at); // the first dry spot of the ring around it within 100 blocks
        assertTrue(courier.distanceTo(player) <= 100);
        assertTrue(courier.entityTags().contains(DeliveryService.COURIER_TAG));
        assertTrue(courier.getItemBySlot(EquipmentSlot.CHEST).is(LorviBex.BACKPACKS.get("yellow")));
        game.tick(20);
        assertTrue(view().physical());
        player.snapTo(900.5, ground(900, 0), 0.5, 0, 0); // far from the player, only its own ticket keeps it going
        double before = courier.getX();
        game.tick(250);
        // More than 50 blocks in 250 ticks proves it kept moving with no player nearby.
        assertTrue(courier.getX() > before + 50, courier.getX() + " " + before);
        assertTrue(level.hasChunk(courier.blockPosition().getX() >> 4, 0));
        // The chunk three chunks behind where it started has been released, so the ticket follows
        // the courier.
        assertFalse(level.hasChunk(((int) before >> 4) - 3, 0));
        player.snapTo(courier.getX() + 30, courier.getY(), 0.5, 0, 0);
        assertTrue(tickUntil(300, () -> courier.distanceTo(player) <= 3.5));
    }

    @Test void aCourierIsNeitherHurtNorTargetedNorTradedAndSkipsItsOwnAi() {
        Villager courier = courier(List.of(new ItemStack(Items.WHEAT)), "blue", true, BlockPos.ZERO);
        courier.setVillagerData(seller.getVillagerData()); // a courier with trades: they never open
        courier.setVillagerXp(1000);
        // Damage is refused and the villager stays alive.
        assertFalse(courier.hurtServer(level, new DamageSource("generic"), 50));
        assertTrue(courier.isAlive());
        assertFalse(courier.canBeSeenAsEnemy());
        game.tick(20);
        // 1000 XP would normally raise its level, but it stays at 3, so its own AI does not run.
        assertEquals(3, courier.getVillagerData().level());
        player.snapTo(30.5, ground(30, 0), 0.5, 0, 0);
        game.tick(1);
        player.interactOn(courier, InteractionHand.MAIN_HAND);
        assertFalse(player.containerMenu instanceof MerchantMenu);
        assertNull(courier.getTradingPlayer());
    }

    @Test void theTrackerShowsWhileADeliveryIsActiveItsPhoneIsHeldAndNoScreenIsOpen() {
        order(1, 2);
        // No tracker before checkout.
        assertEquals(List.of(), tracker());
        player.snapTo(300.5, ground(300, 0), 0.5, 0, 0);
        request(Action.CHECKOUT, 0, "blue");
        game.client.setScreen(null); // the phone put away
        assertEquals("Delivery in transit", tracker().get(0));
        assertEquals("→ 298 m", tracker().get(1)); // facing +Z, the village lies to the right
        // Any open screen hides the tracker.
        game.client.setScreen(new Screen(Component.empty()) { });
        assertEquals(List.of(), tracker());
        game.client.setScreen(null);
        // Selecting a hotbar slot other than the phone's also hides it.
        player.getInventory().setSelectedSlot(1);
        game.tick(2);
        assertEquals(List.of(), tracker());
    }

    /** What the delivery_tracker layer draws. */
    private List<String> tracker() {
        // This graphics object records what is drawn, and only the text entries are kept.
        var g = new GuiGraphicsExtractor(game.client.getWindow().getGuiScaledWidth(), game.client.getWindow().getGuiScaledHeight());
        ModLoader.GUI_LAYERS.get(LorviBex.id("delivery_tracker")).accept(g, DeltaTracker.ONE);
        return g.drawn.stream().filter(d -> d.text() != null).map(GuiGraphicsExtractor.Drawn::text).toList();
    }

    private void start() {
        // Reopens the saved world in the same directory as a new session.
        game = GameSession.start(dir.resolve("world"));
        level = game.server.overworld();
        player = game.player;
    }

    @Test void aShipmentOutlastsARestartAndItsTicketsEndWithTheServer() {
        shipFar();
        tickUntil(25, () -> shipment().position().getX() > 2);
        // The record's `toString` captures every field, so an equal string after the restart means
        // the whole shipment was saved.
        var saved = shipment().toString();
        game.stop();
        start();
        assertEquals(saved, shipment().toString());
        player.snapTo(300.5, ground(300, 0), 0.5, 0, 0);
        assertTrue(tickUntil(300, () -> shipment().physical()));
        BlockPos at = courierEntity().blockPosition();
        game.stop();
        game = null;
        // `level` still refers to the stopped server's overworld, where the courier's chunk is no
        // longer held.
        assertFalse(level.hasChunk(at.getX() >> 4, at.getZ() >> 4));
    }

    @Test void cartsAndPendingCheckoutsEndWithTheServer() {
        order(1, 2);
        player.snapTo(300.5, ground(300, 0), 0.5, 0, 0);
        seller.discard();
        request(Action.CHECKOUT, 0, "blue");
        assertEquals("checking", view().status());
        game.stop();
        assertFalse(level.hasChunk(0, 0));
        start();
        // The restart gives a new session, so the phone id is read again from a fresh phone.
        phone = PhoneItem.data(phone("red")).id();
        request(Action.WATCH, 0, "blue");
        // The cart and the pending checkout were not kept across the restart.
        assertTrue(view().rows().isEmpty());
        assertEquals("idle", view().status());
    }
}
