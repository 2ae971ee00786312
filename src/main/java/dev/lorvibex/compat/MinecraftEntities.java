/*
 * Re-exports the vanilla villager and wandering trader entity types as constants so callers read
 * them through one class, which cannot be instantiated.
 */
package dev.lorvibex.compat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;

public final class MinecraftEntities {
	public static final EntityType<Villager> VILLAGER = EntityTypes.VILLAGER;
	public static final EntityType<WanderingTrader> WANDERING_TRADER = EntityTypes.WANDERING_TRADER;

	private MinecraftEntities() {
	}
}
