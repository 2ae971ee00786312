// Stand-in for Minecraft's AbstractContainerMenu: plain, only what the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Slots over containers, synced ints (data slots) and the stack on the cursor. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }
    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    public abstract boolean stillValid(Player player);
    public abstract ItemStack quickMoveStack(Player player, int index);
    public boolean clickMenuButton(Player player, int id) { return false; }
    public void slotsChanged(Container container) { broadcastChanges(); }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The 27 main inventory slots in three rows from (left, top), then the hotbar 58 below top. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) dataSlots.add(DataSlot.forContainer(data, i));
    }

    /** The client copies a menu's slots, cursor and data each tick, so there is nothing to send here. */
    public void broadcastChanges() { }

    public int getDataSlotCount() { return dataSlots.size(); }
    public int getData(int id) { return dataSlots.get(id).get(); }
    public void setData(int id, int value) { dataSlots.get(id).set(value); }

    /**
     * Moves the stack into the slots from start to end (backwards if reverse): first onto matching
     * stacks, then into the first empty slot that takes it. Returns whether anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack target = slot.getItem();
                int max = slot.getMaxStackSize(stack);
                if (pass == 0 && !target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target) && target.getCount() < max) {
                    int count = Math.min(stack.getCount(), max - target.getCount());
                    target.grow(count);
                    stack.shrink(count);
                    slot.setChanged();
                    moved = true;
                } else if (pass == 1 && target.isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }

    /**
     * A click on a slot: QUICK_MOVE moves its stack across; PICKUP takes it onto the cursor (button
     * 0 all, 1 half), puts the cursor stack into it (0 all, 1 one), tops it up or swaps the two.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack stack = slot.getItem();
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); )
                moved = quickMoveStack(player, slotId);
        } else if (carried.isEmpty()) {
            if (stack.isEmpty() || !slot.mayPickup(player)) return;
            carried = slot.remove(button == 0 ? stack.getCount() : (stack.getCount() + 1) / 2);
            slot.onTake(player, carried);
        } else if (slot.mayPlace(carried)) {
            if (stack.isEmpty() || ItemStack.isSameItemSameComponents(stack, carried)) {
                int count = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried) - stack.getCount());
                if (stack.isEmpty()) slot.setByPlayer(carried.split(count));
                else {
                    stack.grow(Math.max(0, count));
                    carried.shrink(Math.max(0, count));
                    slot.setChanged();
                }
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack taken = slot.remove(stack.getCount());
                slot.setByPlayer(carried);
                carried = taken;
            }
        }
    }

    /** Closing: the cursor stack goes back to the player's inventory on the server. */
    public void removed(Player player) {
        if (!carried.isEmpty() && !player.level().isClientSide()) player.getInventory().add(carried);
        carried = ItemStack.EMPTY;
    }
}
