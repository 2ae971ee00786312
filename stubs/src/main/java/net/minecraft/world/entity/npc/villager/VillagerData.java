// Stand-in for Minecraft's VillagerData: plain, only what the mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

/** Levels run 1 to 5; the xp to reach each next level is in NEXT_LEVEL_XP. */
public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) {
    private static final int[] NEXT_LEVEL_XP = {0, 10, 70, 150, 250};

    public VillagerData withType(Holder<VillagerType> type) { return new VillagerData(type, profession, level); }
    public VillagerData withProfession(Holder<VillagerProfession> profession) { return new VillagerData(type, profession, level); }
    /**
     * This stub keeps any level it is given, while Minecraft's VillagerData raises a level below 1
     * to 1 when it is built.
     */
    public VillagerData withLevel(int level) { return new VillagerData(type, profession, level); }

    public VillagerData withProfession(RegistryAccess registries, ResourceKey<VillagerProfession> profession) {
        return withProfession(registries.lookupOrThrow(Registries.VILLAGER_PROFESSION).getOrThrow(profession));
    }

    public static boolean canLevelUp(int level) { return level >= 1 && level < 5; }
    public static int getMinXpPerLevel(int level) { return canLevelUp(level) ? NEXT_LEVEL_XP[level - 1] : 0; }
    public static int getMaxXpPerLevel(int level) { return canLevelUp(level) ? NEXT_LEVEL_XP[level] : 0; }
}
