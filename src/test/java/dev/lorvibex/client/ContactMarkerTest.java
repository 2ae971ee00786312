/*
 * Tests the name tag marker over villagers that are contacts of the held phone: registered from
 * the merchant screen, drawn within 64 blocks, and dropped once the phone leaves the hand.
 */
package dev.lorvibex.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;
import dev.lorvibex.fabric.LorviBex;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ContactMarkerTest extends GameTest {
    /**
     * Finds the name tag whose pose translation, m30 and m32, lies within 0.1 of the villager's x
     * and z; null if none.
     */
    SubmitNodeStorage.NameTag tagOver(Villager villager) {
        game.client.extractFrame();
        return game.client.world.nameTags.stream()
                .filter(t -> Math.abs(t.pose().m30() - villager.getX()) < 0.1 && Math.abs(t.pose().m32() - villager.getZ()) < 0.1).findFirst().orElse(null);
    }

    @Test void contactsInTheHeldPhoneGetTheirMarkerWithin64Blocks() {
        phone("red");
        Villager contact = villager("farmer", 3, 2.5, 0.5), stranger = villager("farmer", 3, -2.5, 0.5);
        player.interactOn(contact, InteractionHand.MAIN_HAND);
        assertTrue(tickUntil(5, () -> game.client.screen instanceof MerchantScreen && click("Register")));
        assertTrue(tickUntil(5, () -> !player.getMainHandItem().get(LorviBex.PHONE_DATA).contacts().isEmpty()));
        // Key 256 is GLFW's Escape, closing the merchant screen.
        game.client.keyPressed(new KeyEvent(256, 0, 0));
        assertTrue(tickUntil(10, () -> tagOver(contact) != null), "refreshed within 10 ticks");
        assertEquals("◆ Farmer", tagOver(contact).text().getString());
        assertNull(tagOver(stranger));

        // Beyond 64 blocks (the stand-in draws no entity that far, so the extracted state tells).
        var renderer = game.client.getEntityRenderDispatcher().getRenderer(contact);
        // The player stands at x 0.5, so 64.4 and 64.6 put the contact 63.9 and 64.1 blocks away,
        // either side of the 64-block limit.
        contact.snapTo(64.4, contact.getY(), 0.5, 0, 0);
        assertNotNull(renderer.createRenderState(contact, 1).nameTag);
        contact.snapTo(64.6, contact.getY(), 0.5, 0, 0);
        assertNull(renderer.createRenderState(contact, 1).nameTag);
        contact.snapTo(2.5, contact.getY(), 0.5, 0, 0);

        // Contacts of a phone no longer carried go at the next refresh.
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
        // The tag must be gone within 10 ticks, the same bound as when it appeared.
        assertTrue(tickUntil(10, () -> tagOver(contact) == null));
    }
}
