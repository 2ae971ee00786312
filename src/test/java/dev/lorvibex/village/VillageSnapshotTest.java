/*
 * Unit tests for VillageSnapshot and its Census record. They cover the constructor checks on
 * counts and names, copying of the input maps, and which entries count toward quotas. They also
 * run the CODEC round trip through NBT and JSON, with a default name and rejection of bad fields.
 */
package dev.lorvibex.village;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import dev.lorvibex.village.VillageSnapshot.Census;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class VillageSnapshotTest {
    /**
     * A valid census: professions 6 + 4 make the 10 residents, 3 + 7 stays within 10, and the 2
     * farmer masters fit under 6 farmers.
     */
    static final Census CENSUS = new Census(10, 3, 7, Map.of("farmer", 6, "nitwit", 4), Map.of("farmer", 2), Map.of("cat", 1));
    static final VillageSnapshot VILLAGE = new VillageSnapshot(UUID.randomUUID(), Identifier.withDefaultNamespace("overworld"),
            new BlockPos(5, 64, -9), 48_000L, true, false, CENSUS, "Oakvale");

    static JsonObject json() {
        return (JsonObject) VillageSnapshot.CODEC.encodeStart(JsonOps.INSTANCE, VILLAGE).getOrThrow();
    }

    @Test
    void censusNeedsConsistentCounts() {
        Map<String, Integer> jobs = Map.of("farmer", 10);
        // The second and third counts together may not exceed residents: 11 alone fails, and so
        // does 3 + 8.
        assertThrows(IllegalArgumentException.class, () -> new Census(10, 11, 0, jobs, Map.of(), Map.of()));
        assertThrows(IllegalArgumentException.class, () -> new Census(10, 3, 8, jobs, Map.of(), Map.of()));
        // Profession counts must add up to residents exactly, so 9 against 10 fails.
        assertThrows(IllegalArgumentException.class, () -> new Census(10, 0, 0, Map.of("farmer", 9), Map.of(), Map.of()));
        assertThrows(IllegalArgumentException.class, () -> new Census(10, 0, 0, jobs, Map.of(), Map.of("cat", -1)));
        // Masters may not exceed their profession's count, and a master with no such profession
        // fails.
        assertThrows(IllegalArgumentException.class, () -> new Census(10, 0, 0, jobs, Map.of("farmer", 11), Map.of()));
        assertThrows(IllegalArgumentException.class, () -> new Census(10, 0, 0, jobs, Map.of("mason", 1), Map.of()));
        // Two Integer.MAX_VALUE plus 4 wraps to exactly 2 in int arithmetic, matching residents,
        // yet the constructor still rejects it.
        assertThrows(IllegalArgumentException.class,
                () -> new Census(2, 0, 0, Map.of("a", Integer.MAX_VALUE, "b", Integer.MAX_VALUE, "c", 4), Map.of(), Map.of()));
    }

    @Test
    void censusCopiesMapsAndCountsOnlyQuotaProfessions() {
        var jobs = new HashMap<>(Map.of("farmer", 6, "nitwit", 4));
        Census census = new Census(10, 0, 0, jobs, Map.of("farmer", 2, "nitwit", 3), Map.of());
        // The census must not see this later put, so it holds its own copy of the map.
        jobs.put("mason", 1);
        assertEquals(Map.of("farmer", 6, "nitwit", 4), census.professions());
        // professionCount is 1 because nitwit is not counted as a quota profession. masterCount
        // still adds every master entry: 2 + 3 = 5.
        assertEquals(1, census.professionCount());
        assertEquals(5, census.masterCount());
    }

    @Test
    void codecRoundTripsThroughNbtAndJson() {
        var tag = VillageSnapshot.CODEC.encodeStart(NbtOps.INSTANCE, VILLAGE).getOrThrow();
        assertEquals(VILLAGE, VillageSnapshot.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow());
        assertEquals(VILLAGE, VillageSnapshot.CODEC.parse(JsonOps.INSTANCE, json()).getOrThrow());
    }

    @Test
    void codecDefaultsTheNameAndRefusesBadFields() {
        JsonObject json = json();
        json.remove("name");
        assertEquals("", VillageSnapshot.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().name());
        // 33 characters is one over the limit, so parsing gives an error result.
        json.addProperty("name", "x".repeat(33));
        assertTrue(VillageSnapshot.CODEC.parse(JsonOps.INSTANCE, json).isError());
        JsonObject negative = json();
        negative.getAsJsonObject("census").getAsJsonObject("professions").addProperty("farmer", -1);
        assertTrue(VillageSnapshot.CODEC.parse(JsonOps.INSTANCE, negative).isError());
        JsonObject inconsistent = json();
        inconsistent.getAsJsonObject("census").addProperty("residents", 11);
        // Field checks come back as DataResult errors, but the census consistency check throws out
        // of parse itself.
        assertThrows(IllegalArgumentException.class, () -> VillageSnapshot.CODEC.parse(JsonOps.INSTANCE, inconsistent));
    }

    @Test
    void namesMustAlreadyBeCleanAndRenamedCleansThem() {
        // Names must already be clean: a leading space, a § or a 33-character name all fail in the
        // constructor.
        for (String bad : new String[] {" padded", "a§b", "x".repeat(33)})
            assertThrows(IllegalArgumentException.class, () -> new VillageSnapshot(VILLAGE.id(), VILLAGE.dimension(), VILLAGE.center(), 0, false, false, CENSUS, bad));
        // A negative long field is rejected. This constructor form takes no name.
        assertThrows(IllegalArgumentException.class, () -> new VillageSnapshot(VILLAGE.id(), VILLAGE.dimension(), VILLAGE.center(), -1, false, false, CENSUS));
        VillageSnapshot renamed = VILLAGE.renamed("  New§ Town\t" + "z".repeat(40));
        // Leading spaces, the § and the tab are removed, giving "New Town" then the z's, cut to 32
        // characters: 8 plus 24 z's.
        assertEquals(("New Town" + "z".repeat(40)).substring(0, 32), renamed.name());
        assertEquals(VILLAGE.census(), renamed.census());
    }
}
