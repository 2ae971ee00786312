/*
 * Tests the backpack receipt that opens when the player uses a courier, covering how cargo is
 * taken page by page and how the courier then goes home. It also checks the distance limits for
 * opening and keeping the receipt, and which entities accept a backpack on their chest. The click
 * helpers turn panel-relative coordinates into window coordinates, centring a 300 by 236 panel.
 * Each click is followed by a game tick, so both the server menu and the client screen reflect it
 * before the next assertion.
 */
package dev.lorvibex.delivery;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.client.BackpackScreen;
import dev.lorvibex.fabric.LorviBex;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class BackpackTest extends DeliveryGame {
    private BackpackScreen screen() {
        // Throws `ClassCastException` if some other screen is open.
        return (BackpackScreen) game.client.screen;
    }

    /** Clicks the receipt screen at a menu slot (left button, shift to move) or at a point of the panel. */
    private void click(double x, double y, boolean shift) {
        BackpackScreen screen = screen();
        // The panel origin is the centred offset, for example (854 - 300) / 2 = 277 on an 854-wide
        // window; the modifier value 1 is the shift bit for a shift-click.
        game.client.mouseClicked(new MouseButtonEvent((screen.width - 300) / 2 + x, (screen.height - 236) / 2 + y,
                new MouseButtonInfo(0, shift ? 1 : 0)), false);
        // Ticks so the click reaches the server and the menu update comes back.
        game.tick();
    }

    private void clickSlot(int slot, boolean shift) {
        var s = screen().getMenu().slots.get(slot);
        // Adding 8 clicks the centre of the 16-pixel slot.
        click(s.x + 8, s.y + 8, shift);
    }

    @Test void receiptIsTakenPageByPageThenTheCourierGoesHome() {
        BlockPos home = new BlockPos(10, ground(10, 10), 10);
        // 30 stacks of 4 wheat is 120 wheat, spread over two pages: 27 stacks, then 3.
        Villager courier = courier(Collections.nCopies(30, new ItemStack(Items.WHEAT, 4)), "green", false, home);
        assertTrue(player.interactOn(courier, InteractionHand.MAIN_HAND).consumesAction());
        assertInstanceOf(BackpackMenu.class, player.containerMenu);
        game.tick();
        assertEquals(2, screen().getMenu().pages());
        assertEquals(30, screen().getMenu().remainingStacks());
        var ledger = DeliveryLedger.get(game.server);

        // Slot 59 holds the emerald payment; trying to drop it into a cargo slot leaves it on the
        // cursor, so a non-cargo item cannot be stored in the receipt.
        clickSlot(59, false); // the emeralds onto the cursor, then onto a cargo slot: nothing goes in
        clickSlot(0, false);
        assertTrue(player.containerMenu.getCarried().is(Items.EMERALD));
        clickSlot(59, false);
        clickSlot(0, true);
        // One shift-click moved exactly one stack out of the ledger, leaving 29.
        assertEquals(29, ledger.player(player.getUUID()).cargo().size());
        assertEquals("collecting", view().status());
        assertEquals(29, screen().getMenu().remainingStacks());

        click(260 + 12, 108 + 8, false); // the next-page button
        // The page is checked on the server menu and on the client copy, so the page change
        // reaches both sides.
        assertEquals(1, ((BackpackMenu) player.containerMenu).page());
        assertEquals(1, screen().getMenu().page());
        for (int slot = 0; slot < 3; slot++) clickSlot(slot, true);
        click(122 + 12, 108 + 8, false);
        assertEquals(0, screen().getMenu().page());
        // Page 0 slot 0 is already empty; clicking it again does nothing, and the other 26 stacks
        // plus the 3 taken from page 1 empty the cargo.
        for (int slot = 0; slot < 27; slot++) clickSlot(slot, true);
        assertTrue(ledger.player(player.getUUID()).received());
        assertEquals("received", view().status());
        assertEquals(0, screen().getMenu().remainingStacks());
        // All 120 wheat are now in the inventory.
        assertEquals(120, count(Items.WHEAT));

        screen().onClose();
        player.snapTo(20.5, ground(20, 0), 0.5, 0, 0);
        game.tick(40); // it waits while the player is within 24 blocks
        assertTrue(courier.entityTags().contains(DeliveryService.COURIER_TAG));
        // At x 30 the player is more than 24 blocks away, so the courier is sent home: the ledger
        // entry ends, and the courier loses its tag and its chest item.
        player.snapTo(30.5, ground(30, 0), 0.5, 0, 0);
        game.tick(10);
        assertNull(ledger.player(player.getUUID()));
        assertEquals(home, courier.blockPosition());
        assertFalse(courier.entityTags().contains(DeliveryService.COURIER_TAG));
        assertTrue(courier.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        game.tick(20);
        // The client view reports the delivery as inactive only after more ticks.
        assertFalse(view().active());
    }

    @Test void itOpensOnlyWithin5BlocksClosesPast8AndANewCourierIsRemoved() {
        Villager courier = courier(Collections.nCopies(2, new ItemStack(Items.WHEAT, 4)), "red", true, BlockPos.ZERO);
        player.snapTo(9.5, ground(9, 2), 2.5, 0, 0);
        assertTrue(player.interactOn(courier, InteractionHand.MAIN_HAND).consumesAction());
        assertSame(player.inventoryMenu, player.containerMenu); // over 5 blocks away: no receipt, no trade
        player.snapTo(5.5, ground(5, 2), 2.5, 0, 0);
        player.interactOn(courier, InteractionHand.MAIN_HAND);
        game.tick();
        assertNotNull(screen());
        player.snapTo(13.5, ground(13, 2), 2.5, 0, 0); // over 8 blocks: the receipt closes on both sides
        game.tick(2);
        assertSame(player.inventoryMenu, player.containerMenu);
        assertNull(game.client.screen);
        // Waits for the courier to walk within 4 blocks, so the next use is inside the 5-block
        // limit.
        tickUntil(100, () -> courier.distanceTo(player) < 4);
        player.interactOn(courier, InteractionHand.MAIN_HAND);
        game.tick();
        clickSlot(0, true);
        clickSlot(1, true);
        screen().onClose();
        player.snapTo(40.5, ground(40, 2), 2.5, 0, 0);
        game.tick(10);
        // This courier is removed outright rather than walked home, and its ledger entry is
        // cleared as well.
        assertTrue(courier.isRemoved());
        assertNull(DeliveryLedger.get(game.server).player(player.getUUID()));
    }

    @Test void backpackGoesOnlyOnAPlainVillagersEmptyChest() {
        Villager plain = villager("nitwit", 1, 1.5, 1.5);
        // The second nitwit is tagged as a courier, so it is excluded from receiving a backpack.
        Villager courier = villager("nitwit", 1, 1.5, -1.5);
        courier.addTag(DeliveryService.COURIER_TAG);
        var trader = EntityTypes.WANDERING_TRADER.create(level, EntitySpawnReason.COMMAND);
        trader.snapTo(-1.5, ground(-2, 1), 1.5, 0, 0);
        level.addFreshEntity(trader);
        // A fresh pink backpack is put in hand before each target; only the seller and the plain
        // villager keep one, as the chest checks below show.
        for (var target : List.of(courier, trader, seller, plain)) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LorviBex.BACKPACKS.get("pink")));
            player.interactOn(target, InteractionHand.MAIN_HAND);
        }
        assertTrue(player.getMainHandItem().isEmpty());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LorviBex.BACKPACKS.get("black")));
        player.interactOn(plain, InteractionHand.MAIN_HAND); // the chest is taken
        // The plain villager's chest is already taken, so the black backpack stays in hand.
        assertTrue(player.getMainHandItem().is(LorviBex.BACKPACKS.get("black")));
        assertTrue(courier.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        assertTrue(trader.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        assertTrue(plain.getItemBySlot(EquipmentSlot.CHEST).is(LorviBex.BACKPACKS.get("pink")));
        assertTrue(seller.getItemBySlot(EquipmentSlot.CHEST).is(LorviBex.BACKPACKS.get("pink")));
        assertFalse(player.containerMenu instanceof MerchantMenu);
    }
}
