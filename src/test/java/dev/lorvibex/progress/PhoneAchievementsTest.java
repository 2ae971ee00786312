/*
 * Checks that the mod's advancements are granted as play reaches each milestone. done lists which
 * of the eight lorvibex advancements the player has completed, in ALL's order. The first test
 * checks out 16 units from a farmer, which yields first_contact, remote_order and bulk_order, then
 * raises the phone to 13 contacts and opens it for contact_network. The second grows a village in
 * stages and runs the debug villages command after each stage to see which village advancements it
 * unlocks.
 */
package dev.lorvibex.progress;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.phone.PhoneStorage;
import dev.lorvibex.village.VillageGrowth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class PhoneAchievementsTest extends GameTest {
    static final List<String> ALL = List.of("first_contact", "contact_network", "remote_order", "bulk_order",
            "market_charter", "complete_market", "dedicated_market", "full_dedicated_market");

    List<String> done() {
        return ALL.stream().filter(id -> player.getAdvancements().isDone(game.server.getAdvancements().get(Identifier.fromNamespaceAndPath("lorvibex", id)))).toList();
    }

    @Test
    void contactAndOrderAdvancementsFollowTheFirstContactThirteenContactsAndTheUnitsCheckedOut() {
        phone("red");
        // Three stacks of 64 wheat are placed in slots 10 to 12 before the farmer is spawned and
        // the checkout runs.
        for (int i = 0; i < 3; i++) player.getInventory().setItem(10 + i, new ItemStack(Items.WHEAT, 64));
        Villager seller = villager("farmer", 3, 2.5, 0.5);
        game.tick();
        checkout(seller, 0, 16);
        assertEquals(List.of("first_contact", "remote_order", "bulk_order"), done());

        ItemStack phone = player.getMainHandItem();
        PhoneData data = PhoneItem.data(phone);
        // Twelve nameless farmers are appended to the single existing contact, making 13; opening
        // the phone afterwards grants contact_network.
        PhoneStorage.write(phone, new PhoneData(data.id(), Stream.concat(data.contacts().stream(), IntStream.range(0, 12)
                .mapToObj(i -> new Contact(UUID.randomUUID(), "", Identifier.withDefaultNamespace("farmer"), 3))).toList()));
        openPhone();
        assertTrue(done().contains("contact_network"));
    }

    @Test
    void villageAdvancementsFollowTheCharterAndEachCertifiedStage() {
        phone("red");
        village(VillageGrowth.BASE, 5, 0, 0);
        game.tick();
        game.command("lorvibex debug villages");
        assertEquals(List.of("market_charter"), done());

        Map<String, Integer> more = new HashMap<>();
        // Each job gets the count that takes the village from BASE to FULL, minus one farmer, so
        // this stage stays one short and grants nothing new.
        VillageGrowth.FULL.forEach((job, count) -> more.put(job, count - VillageGrowth.BASE.get(job) - (job.equals("farmer") ? 1 : 0)));
        village(more, 5, 0, 0);
        game.command("lorvibex debug villages");
        assertEquals(List.of("market_charter"), done());
        // The missing farmer completes FULL and unlocks complete_market; 29 extra librarians fall
        // one short of the next stage, and the 30th unlocks dedicated_market.
        village(Map.of("farmer", 1, "librarian", 29), 5, 0, 0);
        game.command("lorvibex debug villages");
        assertEquals(List.of("market_charter", "complete_market"), done());
        village(Map.of("librarian", 1), 5, 0, 0);
        game.command("lorvibex debug villages");
        assertEquals(List.of("market_charter", "complete_market", "dedicated_market"), done());
        // 58 more librarians, 88 beyond FULL, still fall short, and one more, 89, unlocks
        // full_dedicated_market.
        village(Map.of("librarian", 58), 5, 0, 0);
        game.command("lorvibex debug villages");
        assertFalse(done().contains("full_dedicated_market"));
        village(Map.of("librarian", 1), 5, 0, 0);
        game.command("lorvibex debug villages");
        // ALL.subList(4, 8) holds the four village advancements, from market_charter on.
        assertEquals(ALL.subList(4, 8), done());
    }
}
