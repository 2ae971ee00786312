// Stand-in for Minecraft's VillagerType: plain, only what the mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The villager types, registered in BuiltInRegistries.VILLAGER_TYPE when this class loads. */
public record VillagerType(String name) {
    public static final ResourceKey<VillagerType> PLAINS = ResourceKey.create(Registries.VILLAGER_TYPE, Identifier.withDefaultNamespace("plains"));

    static {
        for (String type : new String[]{"plains", "desert", "jungle", "savanna", "snow", "swamp", "taiga"})
            Registry.register(BuiltInRegistries.VILLAGER_TYPE, Identifier.withDefaultNamespace(type), new VillagerType(type));
    }
}
