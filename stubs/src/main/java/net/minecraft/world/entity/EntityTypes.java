// Stand-in for Minecraft's EntityTypes: plain, only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;

/** The entity kinds, each registered in BuiltInRegistries.ENTITY_TYPE under minecraft:<name>. */
public final class EntityTypes {
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 1.95F);
    public static final EntityType<WanderingTrader> WANDERING_TRADER = register("wandering_trader", WanderingTrader::new, 1.95F);
    public static final EntityType<Player> PLAYER = register("player", null, 1.8F);

    private EntityTypes() { }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), new EntityType<>(factory, name, height));
    }
}
