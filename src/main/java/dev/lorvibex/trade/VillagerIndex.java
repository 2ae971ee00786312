/*
 * Saved world data mapping villager UUIDs to each villager's last known dimension, position,
 * profession, level, life state, type, sleeping state and offers. register adds a villager, track
 * refreshes a known one about once per second of game time, and died marks one dead; all three go
 * through update. update always stores a fresh Location but marks the data dirty only when a field
 * differs, and for living villagers asks ContactAtlas to capture the area. One instance, kept in
 * overworld storage, serves every dimension.
 */
package dev.lorvibex.trade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class VillagerIndex extends SavedData {
    public record Location(
        Identifier dimension,
        BlockPos position,
        Identifier profession,
        int level,
        boolean alive,
        Identifier type,
        boolean sleeping,
        MerchantOffers offers
    ) {
        /**
         * Level must be 1 to 5; type, sleeping and offers default to plains, false and no offers
         * when absent, so entries saved without them still decode.
         */
        public static final Codec<Location> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("dimension").forGetter(Location::dimension),
            BlockPos.CODEC.fieldOf("position").forGetter(Location::position),
            Identifier.CODEC.fieldOf("profession").forGetter(Location::profession),
            Codec.intRange(1, 5).fieldOf("level").forGetter(Location::level),
            Codec.BOOL.fieldOf("alive").forGetter(Location::alive),
            Identifier.CODEC.optionalFieldOf(
                "type",
                Identifier.withDefaultNamespace("plains")
            ).forGetter(Location::type),
            Codec.BOOL.optionalFieldOf("sleeping", false).forGetter(Location::sleeping),
            MerchantOffers.CODEC.optionalFieldOf(
                "offers",
                new MerchantOffers()
            ).forGetter(Location::offers)
        ).apply(instance, Location::new));
    }

    /**
     * Saved as a map keyed by the UUID's string form.
     */
    public static final Codec<VillagerIndex> CODEC = Codec.unboundedMap(
        UUIDUtil.STRING_CODEC,
        Location.CODEC
    ).xmap(VillagerIndex::new, index -> index.locations);

    public static final SavedDataType<VillagerIndex> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("lorvibex", "villagers"),
        () -> new VillagerIndex(Map.of()),
        CODEC,
        null
    );

    private final Map<UUID, Location> locations;

    /**
     * Copies into a HashMap so put works even when given an immutable map such as the empty
     * Map.of().
     */
    private VillagerIndex(Map<UUID, Location> locations) {
        this.locations = new HashMap<>(locations);
    }

    public static VillagerIndex get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns null for a villager never registered.
     */
    public Location find(UUID id) {
        return locations.get(id);
    }

    public void register(Villager villager) {
        update(villager, villager.isAlive());
    }

    public void track(Villager villager) {
        // Only villagers already indexed are updated, and only on game ticks divisible by 20.
        if (locations.containsKey(villager.getUUID()) && villager.level().getGameTime() % 20L == 0L) {
            update(villager, villager.isAlive());
        }
    }

    public void died(Villager villager) {
        // An unknown villager is not added when it dies.
        if (locations.containsKey(villager.getUUID())) {
            update(villager, false);
        }
    }

    private void update(Villager villager, boolean alive) {
        var data = villager.getVillagerData();
        var old = locations.get(villager.getUUID());
        // A dead villager keeps its last known offers.
        var offers = alive
            ? villager.getOffers()
            : old == null ? new MerchantOffers() : old.offers();
        var next = new Location(
            villager.level().dimension().identifier(),
            villager.blockPosition().immutable(),
            data.profession().unwrapKey().orElseThrow().identifier(),
            data.level(),
            alive,
            data.type().unwrapKey().orElseThrow().identifier(),
            villager.isSleeping(),
            offers.copy()
        );
        locations.put(villager.getUUID(), next);
        // A position change, a death or an offer change marks the data dirty; an identical update
        // does not.
        if (old == null || !old.dimension().equals(next.dimension())
            || !old.position().equals(next.position())
            || !old.profession().equals(next.profession())
            || old.level() != next.level()
            || old.alive() != next.alive()
            || old.sleeping() != next.sleeping()
            || !old.type().equals(next.type())
            || !sameOffers(old.offers(), next.offers())) {
            setDirty();
        }
        if (alive && villager.level() instanceof ServerLevel level) {
            ContactAtlas.get(level.getServer()).captureAround(level, villager.blockPosition());
        }
    }

    /**
     * Compares offers in order by uses, max uses, both costs and result; any other offer field is
     * ignored, so a change only there does not mark the data dirty.
     */
    private static boolean sameOffers(MerchantOffers a, MerchantOffers b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (var i = 0; i < a.size(); i++) {
            var left = a.get(i);
            var right = b.get(i);
            if (left.getUses() != right.getUses()
                || left.getMaxUses() != right.getMaxUses()
                || !ItemStack.matches(left.getCostA(), right.getCostA())
                || !ItemStack.matches(left.getCostB(), right.getCostB())
                || !ItemStack.matches(left.getResult(), right.getResult())) {
                return false;
            }
        }
        return true;
    }
}
