/*
 * Checks the contact directory a phone is sent. Five villagers and one id that matches no entity
 * are written to a phone as contacts, and each villager is then put into a different state. After
 * the next 20-tick update, the presence the open phone screen shows is compared for each one. The
 * same updates carry a Villages packet with the contacts' village and membership. Closing the
 * phone must stop the Directory packets, and a WATCH request restarts them for a fixed span.
 */
package dev.lorvibex.trade;

import static dev.lorvibex.phone.ContactPresence.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;
import dev.lorvibex.client.LorviBexClient;
import dev.lorvibex.client.PhoneScreen;
import dev.lorvibex.network.PhonePackets;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.phone.PhoneStorage;
import dev.lorvibex.village.VillageLedger;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class ContactDirectoryTest extends GameTest {
    /**
     * Builds a contact with an empty name, the farmer profession and level 3, so contacts differ
     * only by id.
     */
    static Contact contact(UUID id) {
        return new Contact(id, "", Identifier.withDefaultNamespace("farmer"), 3);
    }

    @Test
    void watchPublishesEachPresenceAndTheVillagesEveryTwentyTicksForAHundredTicksUntilUnwatched() {
        ItemStack stack = phone("red");
        UUID phone = PhoneItem.data(stack).id();
        Villager idle = villager("farmer", 3, 2.5, 0.5), sleeper = villager("farmer", 3, 4.5, 0.5),
                doomed = villager("farmer", 3, 6.5, 0.5), busy = villager("farmer", 3, 8.5, 0.5), gone = villager("farmer", 3, 10.5, 0.5);
        UUID missing = UUID.randomUUID();
        List<Villager> known = List.of(idle, sleeper, doomed, busy, gone);
        // The phone holds the five villagers' ids followed by the random one, six contacts in all.
        PhoneStorage.write(stack, new PhoneData(phone, Stream.concat(known.stream().map(Villager::getUUID), Stream.of(missing)).map(ContactDirectoryTest::contact).toList()));
        var villages = received(PhonePackets.Villages.TYPE);
        game.tick();
        PhoneScreen screen = openPhone();
        assertTrue(known.stream().allMatch(v -> screen.presence(v.getUUID()) == AVAILABLE));
        assertEquals(MISSING, screen.presence(missing));

        sleeper.startSleeping(sleeper.blockPosition());
        doomed.die(new DamageSource("generic"));
        busy.setTradingPlayer(new ServerPlayer(game.server, level, "Other"));
        gone.snapTo(400.5, ground(400, 0), 0.5, 0, 0);
        // Twenty-one ticks leave room for at least one 20-tick publish after the state changes.
        game.tick(21);
        assertEquals(Map.of(idle, AVAILABLE, sleeper, SLEEPING, doomed, DEAD, busy, BUSY, gone, UNLOADED),
                Map.of(idle, screen.presence(idle.getUUID()), sleeper, screen.presence(sleeper.getUUID()), doomed, screen.presence(doomed.getUUID()),
                        busy, screen.presence(busy.getUUID()), gone, screen.presence(gone.getUUID())));
        PhonePackets.Villages last = villages.get(villages.size() - 1);
        UUID village = VillageLedger.get(game.server).villageOf(idle.getUUID());
        // The last Villages packet lists just the idle farmer's village as the ledger holds it.
        assertEquals(List.of(VillageLedger.get(game.server).find(village)), last.villages());
        assertFalse(last.charter());
        assertEquals(village, last.membership().get(idle.getUUID()));

        // Closing the phone unwatches; a WATCH sent later brings one update at once and one every 20 ticks, 100 ticks long.
        var directories = received(PhonePackets.Directory.TYPE);
        game.client.keyPressed(new KeyEvent(256, 0, 0));
        game.tick(60);
        assertEquals(List.of(), directories);
        // Aligns the start to a fixed point of the server's 20-tick cycle, so the number of
        // updates inside the 200 ticks below does not depend on where the earlier steps left the
        // clock.
        tickUntil(20, () -> game.server.getTickCount() % 20 == 10);
        LorviBexClient.request(PhonePackets.Action.WATCH, phone, new UUID(0, 0), "");
        game.tick(200);
        // One update comes at once and then one every 20 ticks for 100 ticks: 1 + 100 / 20 = 6.
        assertEquals(6, directories.size());
        // The first contact is the idle farmer, still available.
        assertEquals(AVAILABLE, directories.get(0).contacts().get(0).presence());
    }
}
