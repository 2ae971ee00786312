/*
 * Keeps the world's village records, saved through CODEC in the overworld's data storage:
 * villages, per-entity member entries, each player's discovered villages, charter holders, and
 * villager-to-village affiliations. observeAt drives the updates. It scans loaded entities around
 * a position, founds villages for unmatched villagers, records and prunes members, and rebuilds
 * each nearby village's census and certification. It then records discovery and charters, reports
 * the stage to achievements, and reapplies trade benefits to the scanned villagers. Each change
 * calls setDirty so the data is saved. Lookups tie villages to positions by squared horizontal
 * distance within RADIUS.
 */
package dev.lorvibex.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.lorvibex.delivery.DeliveryService;
import dev.lorvibex.progress.PhoneAchievements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class VillageLedger extends SavedData {
    /**
     * Horizontal reach in blocks from a village center; it is compared as RADIUS*RADIUS against
     * squared distances.
     */
    public static final int RADIUS = 128;

    /**
     * Last recorded state of one entity; an empty profession marks a non-villager, and the codec
     * limits level to 1 through 5.
     */
    private record Member(UUID village, BlockPos position, String kind, String profession,
                          int level, boolean baby) {
        static final Codec<Member> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.STRING_CODEC.fieldOf("village").forGetter(Member::village),
                BlockPos.CODEC.fieldOf("position").forGetter(Member::position),
                Codec.STRING.fieldOf("kind").forGetter(Member::kind),
                Codec.STRING.fieldOf("profession").forGetter(Member::profession),
                Codec.intRange(1, 5).fieldOf("level").forGetter(Member::level),
                Codec.BOOL.fieldOf("baby").forGetter(Member::baby)).apply(i, Member::new));
    }

    /**
     * Charters are saved as a list and rebuilt into a set; data without an affiliations field
     * loads with none.
     */
    public static final Codec<VillageLedger> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, VillageSnapshot.CODEC)
                    .fieldOf("villages").forGetter(l -> l.villages),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Member.CODEC)
                    .fieldOf("members").forGetter(l -> l.members),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, UUIDUtil.STRING_CODEC.listOf())
                    .fieldOf("discovered").forGetter(l -> l.discovered),
            UUIDUtil.STRING_CODEC.listOf().fieldOf("charters").forGetter(l -> List.copyOf(l.charters)),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, UUIDUtil.STRING_CODEC)
                    .optionalFieldOf("affiliations", Map.of()).forGetter(l -> l.affiliations)).apply(i, VillageLedger::new));

    /**
     * A missing save starts from empty collections.
     */
    public static final SavedDataType<VillageLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("lorvibex", "villages"),
            () -> new VillageLedger(Map.of(), Map.of(), Map.of(), List.of(), Map.of()),
            CODEC, null);

    private final Map<UUID, VillageSnapshot> villages;
    private final Map<UUID, Member> members;
    private final Map<UUID, List<UUID>> discovered;
    private final Set<UUID> charters;
    private final Map<UUID, UUID> affiliations;

    /**
     * Copies every input into a mutable collection, so the immutable Map.of and List.of defaults
     * can still be updated.
     */
    private VillageLedger(Map<UUID, VillageSnapshot> villages, Map<UUID, Member> members,
                          Map<UUID, List<UUID>> discovered, List<UUID> charters,
                          Map<UUID, UUID> affiliations) {
        this.villages = new HashMap<>(villages);
        this.members = new HashMap<>(members);
        this.discovered = new HashMap<>(discovered);
        this.charters = new HashSet<>(charters);
        this.affiliations = new HashMap<>(affiliations);
    }

    public static VillageLedger get(MinecraftServer server) {
        // The ledger is stored once, on the overworld, so one ledger covers every dimension.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean hasCharter(UUID player) {
        return charters.contains(player);
    }

    /**
     * An affiliation wins over the member entry. Affiliations are only written for villagers, and
     * died does not clear them, so a dead villager can still resolve. Returns null when neither is
     * recorded.
     */
    public UUID villageOf(UUID entity) {
        UUID known = affiliations.get(entity);
        if (known != null) return known;
        Member member = members.get(entity);
        return member == null ? null : member.village();
    }

    public VillageSnapshot liveVillage(Villager villager) {
        // Returns null when the villager has no known village, stands in another dimension, or is
        // more than RADIUS from its center.
        VillageSnapshot village = find(villageOf(villager.getUUID()));
        return village == null || !village.dimension().equals(villager.level().dimension().identifier())
                || distance(village.center(), villager.blockPosition()) > RADIUS * RADIUS
                ? null : village;
    }

    public VillageSnapshot find(UUID village) {
        return villages.get(village);
    }

    public List<VillageSnapshot> all() {
        // Sorted by id so callers get a stable order.
        return villages.values().stream().sorted(Comparator.comparing(VillageSnapshot::id)).toList();
    }

    public VillageSnapshot at(Identifier dimension, BlockPos position) {
        return nearest(dimension, position);
    }

    /**
     * Matches villagers by nearest village, not by affiliation, and returns an unmodifiable list
     * sorted by UUID.
     */
    public List<Villager> loadedResidents(ServerLevel level, UUID id) {
        ArrayList<Villager> result = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Villager villager && villager.isAlive() && !villager.isRemoved()) {
                VillageSnapshot village = nearest(level.dimension().identifier(), villager.blockPosition());
                if (village != null && village.id().equals(id)) result.add(villager);
            }
        }
        result.sort(Comparator.comparing(Entity::getUUID));
        return List.copyOf(result);
    }

    public long unloadedResidents(ServerLevel level, UUID id) {
        // Counts the villager member entries of the village whose entity this level cannot find.
        return members.entrySet().stream()
                .filter(entry -> entry.getValue().village().equals(id)
                        && !entry.getValue().profession().isEmpty()
                        && level.getEntity(entry.getKey()) == null)
                .count();
    }

    public boolean rename(UUID player, UUID village, String name) {
        VillageSnapshot old = villages.get(village);
        // Only players who discovered the village may rename it. True is returned even when the
        // name is unchanged, but only an actual change marks the data dirty.
        if (old == null || !discovered.getOrDefault(player, List.of()).contains(village)) return false;
        VillageSnapshot next = old.renamed(name);
        if (!next.equals(old)) {
            villages.put(village, next);
            setDirty();
        }
        return true;
    }

    public List<VillageSnapshot> known(UUID player) {
        // Skips ids with no stored village, orders by dimension, then x, then z, and returns at
        // most 256.
        return discovered.getOrDefault(player, List.of()).stream().map(villages::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(VillageSnapshot::dimension)
                        .thenComparing(v -> v.center().getX())
                        .thenComparing(v -> v.center().getZ()))
                .limit(256).toList();
    }

    private VillageSnapshot nearest(Identifier dimension, BlockPos position) {
        // Same-dimension villages within RADIUS compete on distance, with ties broken by id so the
        // pick is deterministic.
        return villages.values().stream()
                .filter(village -> village.dimension().equals(dimension)
                        && distance(village.center(), position) <= RADIUS * RADIUS)
                .min(Comparator.comparingDouble((VillageSnapshot village) ->
                                distance(village.center(), position))
                        .thenComparing(VillageSnapshot::id))
                .orElse(null);
    }

    // Squared horizontal distance; callers compare it against RADIUS squared.
    private static double distance(BlockPos a, BlockPos b) {
        // Widening to double before subtracting keeps large coordinates from overflowing int.
        double x = a.getX() - (double) b.getX(), z = a.getZ() - (double) b.getZ();
        return x * x + z * z;
    }

    private void discover(ServerPlayer player, UUID village, boolean liveQualified) {
        // Stores a fresh immutable copy of the list after appending; nothing changes if the
        // village is already known.
        ArrayList<UUID> ids = new ArrayList<>(discovered.getOrDefault(player.getUUID(), List.of()));
        if (!ids.contains(village)) {
            ids.add(village);
            discovered.put(player.getUUID(), List.copyOf(ids));
            setDirty();
        }
        // Set.add is true only for a new holder, so the unlock message is sent once per player.
        if (liveQualified && charters.add(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("lorvibex.village.charter_unlocked"));
            setDirty();
        }
    }

    public void observe(ServerPlayer player) { observeAt(player, player.level(), player.blockPosition()); }

    public void observeAt(ServerPlayer player, ServerLevel level, BlockPos position) {
        Identifier dimension = level.dimension().identifier();
        var active = new HashSet<UUID>();
        ArrayList<Entity> entities = new ArrayList<>();
        // Dead, removed and courier-tagged entities are left out of every step below.
        for (Entity entity : level.getAllEntities())
            if (entity.isAlive() && !entity.isRemoved()
                    && !entity.entityTags().contains(DeliveryService.COURIER_TAG))
                entities.add(entity);
        // UUID order makes village founding deterministic: when two unmatched villagers stand
        // close together, the first founds a village and the second joins it through nearest.
        List<Villager> residents = entities.stream().filter(e -> e instanceof Villager)
                .map(e -> (Villager) e).sorted(Comparator.comparing(Entity::getUUID)).toList();
        for (Villager villager : residents) {
            // Only villagers within RADIUS of the observed position can found or activate
            // villages.
            if (distance(villager.blockPosition(), position) > RADIUS * RADIUS) continue;
            var home = villager.getBrain().getMemory(MemoryModuleType.MEETING_POINT)
                    .or(() -> villager.getBrain().getMemory(MemoryModuleType.HOME));
            // The meeting point, or else the home, anchors the villager, unless it lies in another
            // dimension or more than RADIUS away; in that case the villager's own position is
            // used.
            BlockPos anchor = home.filter(h -> h.dimension().equals(level.dimension())
                            && distance(h.pos(), villager.blockPosition()) <= RADIUS * RADIUS)
                    .map(GlobalPos::pos).orElse(villager.blockPosition());
            VillageSnapshot village = nearest(dimension, anchor);
            if (village == null) {
                // A new village starts uncertified with an empty census, which is filled in below.
                village = new VillageSnapshot(UUID.randomUUID(), dimension, anchor,
                        level.getGameTime(), false, false,
                        new VillageSnapshot.Census(0, 0, 0, Map.of(), Map.of(), Map.of()));
                villages.put(village.id(), village);
                setDirty();
            }
            active.add(village.id());
        }
        // Existing villages near the observed position are active even when none of their
        // villagers are in range.
        for (VillageSnapshot village : villages.values())
            if (village.dimension().equals(dimension)
                    && distance(village.center(), position) <= RADIUS * RADIUS) active.add(village.id());
        if (active.isEmpty()) return;

        var seen = new HashSet<UUID>();
        // Every scanned entity in the level, not just those in range, is assigned to its nearest
        // village; only entities of active villages are recorded.
        for (Entity entity : entities) {
            VillageSnapshot village = nearest(dimension, entity.blockPosition());
            if (village == null || !active.contains(village.id())) continue;
            String kind = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
            // Players and non-living entities get no member entry.
            if (!(entity instanceof LivingEntity) || entity instanceof Player) continue;
            String profession = "";
            int rank = 1;
            boolean baby = false;
            if (entity instanceof Villager resident) {
                profession = resident.getVillagerData().profession().unwrapKey().orElseThrow().identifier().getPath();
                rank = resident.getVillagerData().level();
                baby = resident.isBaby();
            }
            seen.add(entity.getUUID());
            Member next = new Member(village.id(), entity.blockPosition().immutable(), kind, profession, rank, baby);
            // Map.put returns the previous entry, so the data is marked dirty only when the record
            // changed.
            if (!next.equals(members.put(entity.getUUID(), next))) setDirty();
            if (entity instanceof Villager && !village.id().equals(affiliations.put(entity.getUUID(), village.id()))) {
                setDirty();
            }
        }
        // Drops unseen members of active villages only where their recorded chunk has entities
        // loaded. A member in an unloaded chunk is kept, since its absence there proves nothing.
        if (members.entrySet().removeIf(entry -> {
            Member m = entry.getValue();
            if (!active.contains(m.village()) || seen.contains(entry.getKey())) return false;
            return level.areEntitiesLoaded(ChunkPos.pack(m.position().getX() >> 4, m.position().getZ() >> 4));
        })) setDirty();

        // Rebuilds each active village's census from the member table, including members kept from
        // unloaded chunks.
        for (UUID id : active) {
            VillageSnapshot old = villages.get(id);
            var jobs = new HashMap<String, Integer>();
            var masters = new HashMap<String, Integer>();
            var liveMasters = new HashMap<String, Integer>();
            var kinds = new HashMap<String, Integer>();
            int children = 0;
            int employed = 0;
            int residentCount = 0;
            for (var entry : members.entrySet()) {
                if (!entry.getValue().village().equals(id)) continue;
                Member m = entry.getValue();
                // kinds counts every member; the remaining tallies cover villagers only.
                kinds.merge(m.kind(), 1, Integer::sum);
                if (m.profession().isEmpty()) continue;
                residentCount++;
                jobs.merge(m.profession(), 1, Integer::sum);
                // Babies count only as children. Adults in a base profession count as employed,
                // and level 5 ones also count as masters; live masters are only those seen in this
                // pass.
                if (m.baby()) children++;
                else if (VillageGrowth.BASE.containsKey(m.profession())) {
                    employed++;
                    if (m.level() == 5) {
                        masters.merge(m.profession(), 1, Integer::sum);
                        if (seen.contains(entry.getKey())) liveMasters.merge(m.profession(), 1, Integer::sum);
                    }
                }
            }
            // complete records whether every chunk in the radius square is loaded together with
            // its entities.
            boolean complete = fullyLoaded(level, old.center());
            var census = new VillageSnapshot.Census(residentCount, children, employed, jobs, masters, kinds);
            // Qualification uses live masters only; once certified, a village stays certified
            // because the old flag is carried forward.
            boolean liveQualified = VillageGrowth.meets(liveMasters, VillageGrowth.BASE);
            boolean certified = old.certified() || liveQualified;
            villages.put(id, new VillageSnapshot(id, dimension, old.center(), level.getGameTime(),
                    complete, certified, census, old.name()));
            // Marked dirty unconditionally, since the snapshot's game time changes on every pass.
            setDirty();
            discover(player, id, liveQualified);
            // The reported stage comes from live masters, not from the stored master counts that
            // include unloaded members.
            VillageGrowth.Benefits liveBenefits = VillageGrowth.evaluate(
                    employed, census.professionCount(), liveMasters, certified);
            PhoneAchievements.village(player,
                    liveBenefits.stage(), hasCharter(player.getUUID()));
        }
        // Runs after every census is rebuilt, so offers reflect the updated villages.
        for (Villager villager : residents) VillageEconomy.apply(villager, this);
    }

    private static boolean fullyLoaded(ServerLevel level, BlockPos center) {
        // Covers the chunk square around the center; a center at x=0, z=0 spans chunks -8 to 8 on
        // each axis, 289 chunks in all.
        for (int x = (center.getX() - RADIUS) >> 4; x <= (center.getX() + RADIUS) >> 4; x++)
            for (int z = (center.getZ() - RADIUS) >> 4; z <= (center.getZ() + RADIUS) >> 4; z++)
                if (!level.hasChunk(x, z)
                        || !level.areEntitiesLoaded(ChunkPos.pack(x, z))) return false;
        return true;
    }

    public void died(UUID entity) {
        // Removes only the member entry; the affiliation stays.
        if (members.remove(entity) != null) setDirty();
    }
}
