package dev.lorvibex.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.lorvibex.phone.PhoneData;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/**
 * Immutable record of a village as stored in phone data: its location,
 * when it was last seen, its census and an optional name.
 */
public record VillageSnapshot(
        UUID id,
        Identifier dimension,
        BlockPos center,
        long lastSeen,
        boolean complete,
        boolean certified,
        Census census,
        String name) {

    /** Maximum length of a village name. */
    public static final int MAX_NAME = 32;

    public record Census(
            int residents,
            int children,
            int employed,
            Map<String, Integer> professions,
            Map<String, Integer> masters,
            Map<String, Integer> members) {

        /** Non-negative counts keyed by id. */
        private static final Codec<Map<String, Integer>> COUNTS =
                Codec.unboundedMap(Codec.STRING, Codec.intRange(0, Integer.MAX_VALUE));

        /**
         * Decoding goes through the checking constructor, so inconsistent saved counts are
         * rejected the same way.
         */
        public static final Codec<Census> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("residents").forGetter(Census::residents),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("children").forGetter(Census::children),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("employed").forGetter(Census::employed),
                COUNTS.fieldOf("professions").forGetter(Census::professions),
                COUNTS.fieldOf("masters").forGetter(Census::masters),
                COUNTS.fieldOf("members").forGetter(Census::members)
        ).apply(i, Census::new));

        /** Makes a trustworthy census: counts consistent, maps detached from callers. */
        public Census(
                int residents,
                int children,
                int employed,
                Map<String, Integer> professions,
                Map<String, Integer> masters,
                Map<String, Integer> members) {
            // Defensive copies first, only then validate: sealed means
            // sealed, including a mutable map shared by the caller
            professions = Map.copyOf(professions);
            masters = Map.copyOf(masters);
            members = Map.copyOf(members);

            // The sum is taken as long so that large counts cannot wrap around to match residents.
            // The professions must account for every resident. For example, with residents 10 and
            // children 3, employed may be at most 7, and the profession counts must add up to
            // exactly 10.
            if (residents < 0 || children < 0 || children > residents
                    || employed < 0 || employed > residents - children
                    || Stream.of(professions, masters, members)
                            .flatMap(counts -> counts.values().stream())
                            .anyMatch(count -> count < 0)
                    || professions.values().stream().mapToLong(Integer::longValue).sum() != residents) {
                throw new IllegalArgumentException("Invalid census");
            }

            // A profession cannot have more masters than residents holding it
            for (var entry : masters.entrySet()) {
                // A master key missing from professions counts as 0, so any positive master count
                // for it fails. This also keeps masterCount at or below residents.
                if (entry.getValue() > professions.getOrDefault(entry.getKey(), 0)) {
                    throw new IllegalArgumentException("Invalid masters");
                }
            }

            // Fields take the copied maps, so accessors never return the caller's maps.
            this.residents = residents;
            this.children = children;
            this.employed = employed;
            this.professions = professions;
            this.masters = masters;
            this.members = members;
        }

        /** Total number of masters across all professions. */
        public int masterCount() {
            return this.masters.values().stream().mapToInt(Integer::intValue).sum();
        }

        /** Number of known professions held by at least one resident. */
        public int professionCount() {
            // Only keys of VillageGrowth.BASE are counted, so any other profession key adds
            // nothing.
            return (int) VillageGrowth.BASE.keySet().stream()
                    .filter(profession -> this.professions.getOrDefault(profession, 0) > 0)
                    .count();
        }
    }

    public static final Codec<VillageSnapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(VillageSnapshot::id),
            Identifier.CODEC.fieldOf("dimension").forGetter(VillageSnapshot::dimension),
            BlockPos.CODEC.fieldOf("center").forGetter(VillageSnapshot::center),
            Codec.LONG.fieldOf("last_seen").forGetter(VillageSnapshot::lastSeen),
            Codec.BOOL.fieldOf("complete").forGetter(VillageSnapshot::complete),
            Codec.BOOL.fieldOf("certified").forGetter(VillageSnapshot::certified),
            Census.CODEC.fieldOf("census").forGetter(VillageSnapshot::census),
            // A missing name loads as empty
            Codec.string(0, MAX_NAME).optionalFieldOf("name", "").forGetter(VillageSnapshot::name)
    ).apply(i, VillageSnapshot::new));

    public VillageSnapshot {
        Objects.requireNonNull(id);
        Objects.requireNonNull(dimension);
        // A MutableBlockPos passed in cannot move the snapshot afterwards. A null center fails
        // here too, with NullPointerException.
        center = center.immutable();
        Objects.requireNonNull(census);
        Objects.requireNonNull(name);

        // Names are checked, not cleaned, here, so decoded or passed-in names must already be in
        // sanitized form. renamed works only if cleaning an already cleaned name leaves it
        // unchanged.
        if (lastSeen < 0 || name.length() > MAX_NAME || !name.equals(cleanName(name))) {
            throw new IllegalArgumentException("Invalid village snapshot");
        }
    }

    /** Snapshot without a name. */
    public VillageSnapshot(
            UUID id,
            Identifier dimension,
            BlockPos center,
            long lastSeen,
            boolean complete,
            boolean certified,
            Census census) {
        this(id, dimension, center, lastSeen, complete, certified, census, "");
    }

    /** Copy of this snapshot with a new, sanitized name; everything else unchanged. */
    public VillageSnapshot renamed(String name) {
        // The cleaned name still goes through the length check and throws IllegalArgumentException
        // if it is longer than MAX_NAME.
        return new VillageSnapshot(this.id, this.dimension, this.center,
                this.lastSeen, this.complete, this.certified, this.census, cleanName(name));
    }

    /** Sanitizes a village name the same way phone data does. */
    public static String cleanName(String name) {
        return PhoneData.sanitizeName(Objects.requireNonNull(name));
    }

    /** Growth benefits granted by this snapshot's census and certification. */
    public VillageGrowth.Benefits benefits() {
        return VillageGrowth.evaluate(this.census.employed(), this.census.professionCount(),
                this.census.masters(), this.certified);
    }
}
