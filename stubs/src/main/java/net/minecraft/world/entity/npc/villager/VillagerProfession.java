// Stand-in for Minecraft's VillagerProfession: plain, only what the mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** No profession, nitwit and the thirteen jobs, registered in BuiltInRegistries.VILLAGER_PROFESSION when this class loads. */
public record VillagerProfession(String name) {
    public static final ResourceKey<VillagerProfession> NONE = key("none");
    public static final ResourceKey<VillagerProfession> NITWIT = key("nitwit");

    static {
        for (String job : new String[]{"none", "nitwit", "armorer", "butcher", "cartographer", "cleric", "farmer", "fisherman",
                "fletcher", "leatherworker", "librarian", "mason", "shepherd", "toolsmith", "weaponsmith"})
            Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(job), new VillagerProfession(job));
    }

    private static ResourceKey<VillagerProfession> key(String name) {
        return ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(name));
    }
}
