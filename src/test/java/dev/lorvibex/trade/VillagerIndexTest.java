/*
 * Checks the server's index of registered villagers. After an in-person registration, the
 * villager's entry follows its level, position, dimension, sleep and offers on a 20-tick refresh.
 * The entry feeds the contact levels sent in a phone Snapshot and is kept, with alive false, after
 * death. The second test parses saved JSON entries through the location codec.
 */
package dev.lorvibex.trade;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;
import dev.lorvibex.client.LorviBexClient;
import dev.lorvibex.network.PhonePackets;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.npc.villager.Villager;

import org.junit.jupiter.api.Test;

class VillagerIndexTest extends GameTest {
    @Test
    void registeredVillagersAreTrackedAsTheyTickMarkedDeadWhenTheyDieAndRefreshThePhone() {
        phone("red");
        Villager seller = villager("farmer", 3, 2.5, 0.5);
        Villager stranger = villager("mason", 3, 4.5, 0.5);
        game.tick();
        player.interactOn(seller, InteractionHand.MAIN_HAND);
        game.tick();
        LorviBexClient.register();
        game.tick(3);
        player.closeContainer();
        VillagerIndex index = VillagerIndex.get(game.server);
        // Only the registered villager is indexed; the nearby mason is not.
        assertEquals(3, index.find(seller.getUUID()).level());

        seller.setVillagerData(seller.getVillagerData().withLevel(4));
        seller.snapTo(10.5, ground(10, 5), 5.5, 0, 0);
        seller.startSleeping(seller.blockPosition());
        // Waits for a game time that is a multiple of 20, after which the entry reflects the
        // changed villager.
        tickUntil(21, () -> level.getGameTime() % 20 == 0);
        VillagerIndex.Location location = index.find(seller.getUUID());
        assertEquals(seller.blockPosition(), location.position());
        assertEquals(level.dimension().identifier(), location.dimension());
        assertEquals(4, location.level());
        assertTrue(location.sleeping() && location.alive());
        assertEquals(seller.getOffers().size(), location.offers().size());
        assertNull(index.find(stranger.getUUID()));

        // Using the phone sends a Snapshot whose contacts are refreshed from the index.
        var snapshots = received(PhonePackets.Snapshot.TYPE);
        openPhone();
        // The phone stored a level 3 contact, yet the snapshot shows level 4, taken from the
        // index.
        assertEquals(4, snapshots.get(0).data().contacts().get(0).level());

        int offers = location.offers().size();
        seller.die(new DamageSource("generic"));
        // Death marks the entry dead but keeps its last offers.
        assertFalse(index.find(seller.getUUID()).alive());
        assertEquals(offers, index.find(seller.getUUID()).offers().size());
    }

    @Test
    void savedLocationsNeedALevelFromOneToFiveAndDefaultTheirLaterFields() {
        // A saved entry without type, sleeping or offers; only the level changes between cases.
        String saved = "{\"dimension\":\"minecraft:overworld\",\"position\":[1,64,2],\"profession\":\"minecraft:farmer\",\"level\":%d,\"alive\":true}";
        var location = VillagerIndex.Location.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(saved.formatted(5))).getOrThrow();
        // Missing fields take defaults, plains for the type.
        assertEquals("minecraft:plains", location.type().toString());
        assertFalse(location.sleeping());
        assertTrue(location.offers().isEmpty());
        // Level 6 is outside 1 to 5, so parsing fails.
        assertTrue(VillagerIndex.Location.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(saved.formatted(6))).isError());
    }
}
