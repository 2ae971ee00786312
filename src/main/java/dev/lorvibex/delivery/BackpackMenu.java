/*
 * Take-only chest-style menu that shows a courier's cargo 27 stacks per page above the player's
 * inventory. On the server, a copy of the items lives in Cargo, which passes every change to a
 * save callback, and Page maps the visible grid onto the current page of Cargo. Three synced data
 * values carry the page index, the page count and the number of non-empty stacks to the client.
 * The client builds the menu with the short constructor over a plain 27-slot container. Buttons 0
 * and 1 turn pages, and items can be taken out but never put in.
 */
package dev.lorvibex.delivery;

import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.phone.PhoneItem;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class BackpackMenu extends AbstractContainerMenu {
	public static final int PAGE_SIZE = 27;
	public static final int WIDTH = 300;
	public static final int HEIGHT = 236;
	public static final int GRID_X = 122;
	public static final int CARGO_Y = 48;
	public static final int INVENTORY_Y = 144;

	private final Container pageItems;
	private final ContainerData data;
	private final ServerPlayer owner;
	private final Villager courier;
	private final Cargo cargo;

	/**
	 * Client-side constructor. With no owner, stillValid is always true and paging is disabled.
	 */
	public BackpackMenu(int id, Inventory inventory) {
		this(id, inventory, null, null, null, null);
	}

	public BackpackMenu(int id, Inventory inventory, ServerPlayer owner, Villager courier, List<ItemStack> items, Consumer<List<ItemStack>> save) {
		super(LorviBex.BACKPACK_MENU, id);
		this.owner = owner;
		this.courier = courier;
		this.cargo = owner == null ? null : new Cargo(items, save);
		// Data index 0 holds the current page, 1 the page count and 2 the number of non-empty
		// stacks left.
		this.data = new SimpleContainerData(3);
		// Ceiling division with a minimum of one page. Example: 28 stacks give (28 + 26) / 27 = 2
		// pages, and 0 stacks still give 1.
		data.set(1, cargo == null ? 1 : Math.max(1, (cargo.getContainerSize() + PAGE_SIZE - 1) / PAGE_SIZE));
		pageItems = cargo == null ? new SimpleContainer(PAGE_SIZE) : new Page();
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				addSlot(new Slot(pageItems, row * 9 + col, GRID_X + col * 18, CARGO_Y + row * 18) {
					@Override
					public boolean mayPlace(ItemStack stack) {
						return false;
					}
				});
			}
		}
		// Player inventory slots follow the 27 cargo slots. Main inventory takes indices 27–53 and
		// the hotbar 54–62, which is the split quickMoveStack relies on.
		addStandardInventorySlots(inventory, GRID_X, INVENTORY_Y);
		addDataSlots(data);
		updateCount();
	}

	public boolean forCourier(UUID id) {
		return courier != null && courier.getUUID().equals(id);
	}

	public int page() {
		return data.get(0);
	}

	public int pages() {
		return Math.max(1, data.get(1));
	}

	public int remainingStacks() {
		return data.get(2);
	}

	private void updateCount() {
		if (cargo == null) return;
		data.set(2, (int) cargo.stacks().filter(s -> !s.isEmpty()).count());
	}

	@Override
	public boolean stillValid(Player player) {
		if (owner == null) return true;
		var shipment = DeliveryLedger.get(owner.level().getServer()).player(owner.getUUID());
		// The menu stays open only while the owner is alive, holds a phone, and is within 8 of the
		// living courier in the same level, and while the ledger still assigns this courier to the
		// owner's shipment.
		return player == owner && owner.isAlive() && courier.isAlive() && owner.level() == courier.level() && owner.distanceTo(courier) <= 8.0F && !PhoneItem.held(owner).isEmpty() && shipment != null && shipment.courier().equals(courier.getUUID());
	}

	@Override
	public boolean clickMenuButton(Player player, int button) {
		if (cargo == null || !stillValid(player) || button != 0 && button != 1) return false;
		int next = page() + (button == 0 ? -1 : 1);
		if (next < 0 || next >= pages()) return false;
		data.set(0, next);
		broadcastChanges();
		return true;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size() || !stillValid(player)) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack result = stack.copy();
		// Shift-click routing: cargo goes into the player inventory filling from the end; main
		// inventory goes to the hotbar; hotbar goes to main inventory.
		boolean moved = index < PAGE_SIZE ? moveItemStackTo(stack, PAGE_SIZE, slots.size(), true) : index < 54 ? moveItemStackTo(stack, 54, slots.size(), false) : moveItemStackTo(stack, PAGE_SIZE, 54, false);
		if (!moved) return ItemStack.EMPTY;
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		return result;
	}

	@Override
	public void broadcastChanges() {
		// The count is refreshed before syncing, so the client sees the current number of
		// remaining stacks.
		updateCount();
		super.broadcastChanges();
	}

	private static final class Cargo extends SimpleContainer {
		private Consumer<List<ItemStack>> save;

		Cargo(List<ItemStack> items, Consumer<List<ItemStack>> save) {
			super(items.size());
			// Stacks are copied, so the menu never changes the caller's list.
			for (int i = 0; i < items.size(); i++) super.setItem(i, items.get(i).copy());
			this.save = save;
		}

		private Stream<ItemStack> stacks() {
			return IntStream.range(0, getContainerSize()).mapToObj(this::getItem);
		}

		@Override
		public void setChanged() {
			// Only non-empty copies are saved, so stacks that were emptied drop out of the saved
			// list.
			if (save != null) save.accept(stacks().filter(s -> !s.isEmpty()).map(ItemStack::copy).toList());
		}
	}

	/**
	 * Non-static, so every call reads the menu's current page.
	 */
	private final class Page extends SimpleContainer {
		Page() {
			super(PAGE_SIZE);
		}

		// Maps a slot of the visible page to its index in the whole cargo.
		private int absolute(int slot) {
			// Example: page 1, slot 4 maps to 1 * 27 + 4 = 31.
			return page() * PAGE_SIZE + slot;
		}

		@Override
		public ItemStack getItem(int slot) {
			// On a partial last page, indices past the end of the cargo read as empty through
			// SimpleContainer's own bounds check.
			return slot < 0 || slot >= PAGE_SIZE ? ItemStack.EMPTY : cargo.getItem(absolute(slot));
		}

		@Override
		public ItemStack removeItem(int slot, int count) {
			int current = absolute(slot);
			// Removals and writes past the end of the cargo do nothing and return empty.
			return current < cargo.getContainerSize() ? cargo.removeItem(current, count) : ItemStack.EMPTY;
		}

		@Override
		public ItemStack removeItemNoUpdate(int slot) {
			ItemStack result = getItem(slot);
			setItem(slot, ItemStack.EMPTY);
			return result;
		}

		@Override
		public void setItem(int slot, ItemStack stack) {
			int current = absolute(slot);
			if (current < cargo.getContainerSize()) cargo.setItem(current, stack);
		}

		@Override
		public void setChanged() {
			// Forwards to Cargo, so any change made through the page reaches the save callback.
			cargo.setChanged();
		}

		@Override
		public boolean canPlaceItem(int slot, ItemStack stack) {
			return false;
		}
	}
}
