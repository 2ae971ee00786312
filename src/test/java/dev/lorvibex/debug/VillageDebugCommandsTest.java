/*
 * Tests the village debug commands: `villages` lists known villages, and `master` prepares every
 * resident of one village and adds them to the held phone. The `master` target is chosen by
 * position or by a suggested village id. The helpers run a command as the test player and read
 * back the newest chat line. They also translate a debug message key and read a villager's
 * profession path, so the assertions compare against rendered text rather than raw keys. The tests
 * check the happy path, lookup misses, and each refusal: no phone, an out-of-reach resident, a
 * resident busy trading, a full phone, and a caller without permission.
 */
package dev.lorvibex.debug;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.phone.PhoneStorage;
import dev.lorvibex.village.VillageLedger;
import dev.lorvibex.village.VillageSnapshot;

import com.mojang.brigadier.suggestion.Suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class VillageDebugCommandsTest extends GameTest {
    /**
     * Returns the command's result, which the tests read as the number of residents handled (7, 2)
     * or 0 when the command refuses; the tests call it both with and without a leading slash.
     */
    int run(String command) {
        return game.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    String last() {
        // Reads the newest system message; `List.get` throws if the player has received none yet.
        return player.systemMessages.get(player.systemMessages.size() - 1).getString();
    }

    /**
     * Renders the translation of a key under `lorvibex.debug.` so that expected messages match
     * whatever the language file says.
     */
    static String text(String key) {
        return Component.translatable("lorvibex.debug." + key).getString();
    }

    static String job(Villager villager) {
        // Gives the bare path of the profession key, for example `farmer` for `minecraft:farmer`;
        // `orElseThrow` fails on an unregistered profession holder.
        return villager.getVillagerData().profession().unwrapKey().orElseThrow().identifier().getPath();
    }

    @Test
    void masterGrowsFillsAndRaisesEveryResidentAndAddsThemToThePhoneKeepingNames() {
        ItemStack phone = phone("red");
        // Seven residents: 3 farmers, 1 librarian and 3 without a profession; the list is copied
        // so it can be indexed and streamed after the command runs.
        List<Villager> residents = new ArrayList<>(village(Map.of("farmer", 3, "librarian", 1, "none", 3), 1, 0, 0));
        // Negative age makes this resident a baby, so the command must also grow it up.
        residents.get(4).setAge(-24000);
        UUID named = residents.get(0).getUUID();
        // Gives one resident an existing contact named "Ada", so the test can check that the
        // command keeps that name instead of overwriting it.
        PhoneStorage.write(phone, new PhoneData(PhoneItem.data(phone).id(), List.of(new Contact(named, "Ada", Identifier.withDefaultNamespace("farmer"), 1))));
        game.tick();

        // The result is the 7 residents handled.
        assertEquals(7, run("/lorvibex debug master"));
        assertTrue(residents.stream().allMatch(v -> !v.isBaby() && v.getVillagerData().level() == 5 && v.getOffers().size() == 10));
        // The three jobless residents come out as armorer, butcher and cartographer, while the
        // existing farmers and librarian keep their professions.
        assertEquals(List.of("armorer", "butcher", "cartographer", "farmer", "farmer", "farmer", "librarian"), residents.stream().map(VillageDebugCommandsTest::job).sorted().toList());
        PhoneData data = PhoneItem.data(player.getMainHandItem());
        // The contacts match the residents' UUIDs exactly, so the pre-named resident was not added
        // a second time.
        assertEquals(residents.stream().map(Villager::getUUID).sorted().toList(), data.contacts().stream().map(Contact::villager).sorted().toList());
        assertEquals("Ada", data.contacts().stream().filter(c -> c.villager().equals(named)).findFirst().orElseThrow().name());
        UUID village = VillageLedger.get(game.server).all().get(0).id();
        assertEquals(Component.translatable("lorvibex.debug.prepared", village.toString(), 7, 6L, 7, 3, 1).getString(), last());
    }

    @Test
    void villagesListsAndMasterFindsVillagesByPositionOrSuggestedId() {
        phone("red");
        assertEquals(0, run("lorvibex debug villages"));
        assertEquals(text("no_village"), last());
        village(Map.of("farmer", 2), 1, 120, 0);
        assertEquals(1, run("lorvibex debug villages"));
        VillageSnapshot village = VillageLedger.get(game.server).all().get(0);
        // A listing line carries the id, the name in quotes (empty here), the dimension, the block
        // position with y 65, and the resident count.
        assertEquals(village.id() + " \"\" in minecraft:overworld at 120, 65, 0: 2 residents", last());

        List<Suggestion> suggestions = game.server.getCommands().getDispatcher()
                .getCompletionSuggestions("lorvibex debug master ", player.createCommandSourceStack()).join().getList();
        Suggestion suggested = suggestions.stream().filter(s -> s.getText().equals(village.id().toString())).findFirst().orElseThrow();
        assertEquals(" (minecraft:overworld at 120, 0)", suggested.getTooltip().getString());
        assertEquals(2, run("lorvibex debug master " + village.id()));
        // A position 20 blocks east and 10 south of the village still resolves to it, while x -150
        // finds nothing.
        assertEquals(2, run("lorvibex debug master at 140 64 10"));
        assertEquals(0, run("lorvibex debug master at -150 64 0"));
        assertEquals(text("no_village"), last());
        assertEquals(0, run("lorvibex debug master " + UUID.randomUUID()));
        assertEquals(text("no_village"), last());
    }

    @Test
    void masterRefusesWithoutPhoneWithUnloadedOrBusyResidentsOrAFullPhoneAndNeedsAGamemaster() {
        List<Villager> residents = village(Map.of("farmer", 2), 1, 150, 0);
        Villager outlier = residents.get(1);
        game.tick();
        // With no phone held, the command refuses before checking anything else.
        assertEquals(0, run("lorvibex debug master at 150 64 0"));
        assertEquals(text("phone_required"), last());

        ItemStack phone = phone("red");
        // The player goes near x 100 while the second resident is sent to x 250, then returns to
        // the origin, leaving that resident far from the player; `master` then refuses with
        // `unloaded`.
        player.snapTo(100.5, ground(100, 0), 0.5, 0, 0);
        outlier.snapTo(250.5, ground(250, 0), 0.5, 0, 0);
        run("lorvibex debug villages");
        player.snapTo(0.5, ground(0, 0), 0.5, 0, 0);
        assertEquals(0, run("lorvibex debug master at 150 64 0"));
        assertEquals(text("unloaded"), last());
        outlier.snapTo(160.5, ground(160, 0), 0.5, 0, 0);

        // A resident trading with another player blocks the command with `busy`.
        outlier.setTradingPlayer(new ServerPlayer(game.server, level, "Other"));
        assertEquals(0, run("lorvibex debug master at 150 64 0"));
        assertEquals(text("busy"), last());
        outlier.setTradingPlayer(null);

        UUID id = PhoneItem.data(phone).id();
        // With 511 contacts already stored, the two residents no longer fit and the command
        // refuses with `capacity`.
        PhoneStorage.write(phone, new PhoneData(id, IntStream.range(0, 511).mapToObj(i -> new Contact(UUID.randomUUID(), "", Identifier.withDefaultNamespace("farmer"), 1)).toList()));
        assertEquals(0, run("lorvibex debug master at 150 64 0"));
        assertEquals(text("capacity"), last());
        // After every refusal the residents are still level 1, so a refused run changes nothing.
        assertTrue(residents.stream().allMatch(v -> v.getVillagerData().level() == 1));

        // Permission level 0: the command returns 0 and its no-village reply never appears, so the
        // command did not run at all.
        var guest = new CommandSourceStack(game.server, level, player.position(), player, 0);
        assertEquals(0, game.server.getCommands().performPrefixedCommand(guest, "lorvibex debug villages"));
        assertNotEquals(text("no_village"), last());
    }
}
