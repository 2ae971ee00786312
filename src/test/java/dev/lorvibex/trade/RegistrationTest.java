/*
 * Drives villager registration from the merchant screen. The player opens trade with a villager
 * and then registers it, either by clicking the screen's button or by calling the client's
 * register method directly. The test then reads the phone in the main hand and the latest overlay
 * message. Cases cover success, a level too low, leaving reach, a full phone, a charter that
 * admits a novice, and the Context packets sent while a merchant menu is open.
 */
package dev.lorvibex.trade;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;
import dev.lorvibex.client.LorviBexClient;
import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.network.PhonePackets.Context;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.phone.PhoneStorage;
import dev.lorvibex.village.VillageEntryQuotas;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.MerchantMenu;

import org.junit.jupiter.api.Test;

class RegistrationTest extends GameTest {
    /**
     * Resolves a translation key to the text that button labels and overlay messages are compared
     * against.
     */
    static String text(String key) { return Component.translatable(key).getString(); }

    AbstractWidget registerButton() {
        // Fails unless the client shows a merchant screen, then takes the first child labelled
        // either register or registered; orElseThrow fails the test when neither label is present.
        MerchantScreen screen = assertInstanceOf(MerchantScreen.class, game.client.screen);
        return screen.children().stream().filter(w -> w.getMessage().getString().equals(text("lorvibex.register"))
                || w.getMessage().getString().equals(text("lorvibex.registered"))).findFirst().orElseThrow();
    }

    /** Right-clicks the villager and lets the client open its screen. */
    void trade(Villager villager) {
        // The tick before the interaction and the four after it let server and client catch up
        // before the screen is read.
        game.tick();
        player.interactOn(villager, InteractionHand.MAIN_HAND);
        game.tick(4);
    }

    /** Presses REGISTER (as the merchant screen's button does) and lets the answer come back. */
    String register() {
        // Counts overlay messages first so a reply can be told from an older one; null means the
        // server sent no message.
        int before = player.overlayMessages.size();
        LorviBexClient.register();
        game.tick(4);
        return player.overlayMessages.size() == before ? null : player.overlayMessages.getLast().getString();
    }

    /**
     * Reads the server-side phone in the main hand; the client's copy is checked on its own
     * further down.
     */
    boolean registered(Villager villager) { return PhoneItem.data(player.getMainHandItem()).contains(villager.getUUID()); }

    @Test
    void theMerchantScreensButtonRegistersTheVillager() {
        phone("red");
        Villager farmer = villager("farmer", 3, 2.5, 0.5);
        trade(farmer);
        AbstractWidget button = registerButton();
        assertTrue(button.visible && button.active);
        assertEquals(text("lorvibex.register"), button.getMessage().getString());

        // Clicks just inside the button's top-left corner.
        MouseButtonEvent click = new MouseButtonEvent(button.getX() + 2, button.getY() + 2, new MouseButtonInfo(0, 0));
        assertTrue(game.client.mouseClicked(click, false));
        game.tick(3);
        assertTrue(registered(farmer));
        assertEquals(text("lorvibex.registered"), player.overlayMessages.getLast().getString());
        // Compared with the context sent before registering in the last test, only the third field
        // has become true.
        assertEquals(new Context(player.containerMenu.containerId, true, true, false), LorviBexClient.tradeContext);
        assertTrue(game.client.player.getMainHandItem().get(LorviBex.PHONE_DATA).contains(farmer.getUUID()));
        // The label switches to registered, and the button stays shown but can no longer be
        // pressed.
        assertEquals(text("lorvibex.registered"), button.getMessage().getString());
        assertTrue(button.visible);
        assertFalse(button.active);
        // Registering again only resends the context.
        assertNull(register());
    }

    @Test
    void onlyAnEligibleAdultInReachWithRoomOnThePhoneIsRegistered() {
        phone("red");
        Villager apprentice = villager("farmer", 2, 2.5, 0.5);
        trade(apprentice);
        // A level 2 villager leaves the button inactive, and calling register anyway is answered
        // with the journeyman message.
        assertFalse(registerButton().active);
        assertEquals(text("lorvibex.journeyman_required"), register());
        assertFalse(registered(apprentice));
        player.closeContainer();

        Villager farmer = villager("farmer", 4, 0.5, 3.5);
        trade(farmer);
        // Twenty blocks away, the server answers nothing and the merchant menu is gone.
        player.snapTo(0.5, ground(0, 20), 20.5, 0, 0);
        assertNull(register());
        assertFalse(registered(farmer));
        assertFalse(player.containerMenu instanceof MerchantMenu);

        player.snapTo(0.5, ground(0, 0), 0.5, 0, 0);
        UUID id = PhoneItem.data(player.getMainHandItem()).id();
        // Fills the phone to MAX_CONTACTS with random masons so the next registration finds no
        // room.
        PhoneStorage.write(player.getMainHandItem(), new PhoneData(id, IntStream.range(0, PhoneData.MAX_CONTACTS)
                .mapToObj(i -> new Contact(UUID.randomUUID(), "", Identifier.withDefaultNamespace("mason"), 3)).toList()));
        trade(farmer);
        assertEquals(text("lorvibex.contacts_full"), register());
        assertFalse(registered(farmer));
    }

    @Test
    void aCharterLetsANoviceBeRegistered() {
        phone("red");
        Villager novice = villager("farmer", 1, 2.5, 0.5);
        trade(novice);
        assertEquals(text("lorvibex.journeyman_required"), register());
        player.closeContainer();
        // The player's village qualifies for a charter once it has its quota of masters.
        int[] n = {0};
        // For each job in the quota table, spawns as many level 5 villagers as it requires, ten to
        // a row, two blocks apart. Villager n stands at x -20.5 + (n % 10) * 2 and z -8.5 - (n /
        // 10) * 2, so n = 11 stands at -18.5, -10.5. The counter is a one-element array because a
        // lambda can only change captured state through an object.
        VillageEntryQuotas.VALUES.forEach((job, count) -> {
            for (int i = 0; i < count; i++, n[0]++) villager(job, 5, -20.5 + n[0] % 10 * 2, -8.5 - n[0] / 10 * 2);
        });
        trade(novice);
        assertEquals(text("lorvibex.registered"), register());
        assertTrue(registered(novice));
    }

    @Test
    void aPlayerInAMerchantMenuHoldingAPhoneGetsItsContextAndOneEmptyOneOnLeaving() {
        // No phone is held at first, so opening trade sends no context and the register button
        // stays hidden.
        Villager farmer = villager("farmer", 3, 2.5, 0.5);
        List<Context> contexts = received(Context.TYPE);
        trade(farmer);
        assertTrue(contexts.isEmpty());
        assertFalse(registerButton().visible);
        phone("red");
        game.tick(2);
        // Two ticks after the phone is given, exactly one context for the open menu has arrived
        // and the button appears.
        assertEquals(List.of(new Context(player.containerMenu.containerId, true, false, false)), contexts);
        assertTrue(registerButton().visible);
        player.closeContainer();
        game.tick(5);
        // Closing adds exactly one more context, with container -1 and every flag false.
        assertEquals(List.of(contexts.getFirst(), new Context(-1, false, false, false)), contexts);
    }
}
