/*
 * Item that, when used on a villager, puts one backpack into the villager's chest slot. Couriers,
 * villagers already wearing something there, and other entities are refused.
 */
package dev.lorvibex.delivery;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class BackpackItem extends Item {
	private final String color;

	public BackpackItem(Item.Properties properties, String color) {
		super(properties);
		this.color = color;
	}

	public String color() {
		return color;
	}

	@Override
	public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity entity, InteractionHand hand) {
		if (!(entity instanceof Villager) || entity.entityTags().contains(DeliveryService.COURIER_TAG)) return InteractionResult.PASS;
		// The client reports success without changing anything. Only the server checks the slot,
		// equips the backpack and consumes it.
		if (!entity.level().isClientSide()) {
			ItemStack previous = entity.getItemBySlot(EquipmentSlot.CHEST);
			if (!previous.isEmpty()) return InteractionResult.FAIL;
			// Only one item is equipped, so a stack of backpacks loses exactly one.
			entity.setItemSlot(EquipmentSlot.CHEST, stack.copyWithCount(1));
			stack.shrink(1);
		}
		return InteractionResult.SUCCESS;
	}
}
