// Stand-in for Minecraft's BuiltInRegistries: plain, only the registries the mod and the stand-in call.
// ALL lists them in the order the loader posts RegisterEvent.
package net.minecraft.core.registries;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
	/**
	 * Plain registries with no default value, so an unknown id gives null here, while the game's
	 * item registry gives air and its entity type registry gives the pig.
	 */
	public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
	public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.MENU);
	public static final Registry<TicketType> TICKET_TYPE = new Registry<>(Registries.TICKET_TYPE);
	public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(Registries.DATA_COMPONENT_TYPE);
	public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
	public static final Registry<VillagerProfession> VILLAGER_PROFESSION = new Registry<>(Registries.VILLAGER_PROFESSION);
	public static final Registry<VillagerType> VILLAGER_TYPE = new Registry<>(Registries.VILLAGER_TYPE);
	public static final List<Registry<?>> ALL = List.of(ITEM, MENU, TICKET_TYPE, DATA_COMPONENT_TYPE, ENTITY_TYPE,
			VILLAGER_PROFESSION, VILLAGER_TYPE);

	private BuiltInRegistries() {
	}
}
