// Stand-in for Minecraft's MerchantMenu: plain, only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.npc.ClientSideMerchant;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** Slots 0 and 1 are the payments, 2 the result, 3-38 the player's inventory. */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final MerchantContainer tradeContainer;
    private int merchantLevel;

    /** The client's copy, over the offers the server sends. */
    public MerchantMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new ClientSideMerchant(inventory.player));
    }

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(trader, tradeContainer, 2, 220, 37));
        addStandardInventorySlots(inventory, 108, 84);
    }

    public MerchantOffers getOffers() { return trader.getOffers(); }
    public void setOffers(MerchantOffers offers) { trader.overrideOffers(offers); }
    public int getTraderXp() { return trader.getVillagerXp(); }
    public void setXp(int xp) { trader.overrideXp(xp); }
    public int getTraderLevel() { return merchantLevel; }
    public void setMerchantLevel(int level) { merchantLevel = level; }
    public void setSelectionHint(int index) { tradeContainer.setSelectionHint(index); }
    @Override public boolean stillValid(Player player) { return trader.stillValid(player); }

    @Override public void slotsChanged(Container container) {
        tradeContainer.updateSellItem();
        super.slotsChanged(container);
    }

    /** The result goes to the inventory (from the end) and pays; payments go back; main and hotbar swap. */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), result = stack.copy();
        boolean moved = index == 2 ? moveItemStackTo(stack, 3, 39, true)
                : index < 2 ? moveItemStackTo(stack, 3, 39, false)
                : index < 30 ? moveItemStackTo(stack, 30, 39, false) : moveItemStackTo(stack, 3, 30, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return result;
    }

    /** Returns the payments to the inventory, then fills the payment slots with the selected offer's costs from it. */
    public void tryMoveItems(int selected) {
        // Unlike Minecraft, which tries the swapped order also when the first match is out of
        // stock and then notifies the merchant of the result, this stub does neither.
        if (selected < 0 || selected >= getOffers().size()) return;
        for (int i = 0; i < 2; i++) {
            ItemStack payment = tradeContainer.getItem(i);
            if (!payment.isEmpty()) {
                // Minecraft stops the whole move here when a payment cannot go back, and fills the
                // payment slots only when both are then empty; this stub fills them in any case.
                moveItemStackTo(payment, 3, 39, true);
                tradeContainer.setItem(i, payment);
            }
        }
        MerchantOffer offer = getOffers().get(selected);
        fill(0, offer.getItemCostA());
        offer.getItemCostB().ifPresent(cost -> fill(1, cost));
    }

    private void fill(int payment, ItemCost cost) {
        for (int i = 3; i < 39; i++) {
            ItemStack source = slots.get(i).getItem(), target = tradeContainer.getItem(payment);
            if (source.isEmpty() || !cost.test(source) || !target.isEmpty() && !ItemStack.isSameItemSameComponents(source, target)) continue;
            int moved = Math.min(source.getMaxStackSize() - target.getCount(), source.getCount());
            ItemStack next = source.copyWithCount(target.getCount() + moved);
            source.shrink(moved);
            slots.get(i).setChanged();
            tradeContainer.setItem(payment, next);
            if (next.getCount() >= next.getMaxStackSize()) return;
        }
    }

    /** Closing ends the trade; on the server the payments go back to the player. */
    @Override public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        if (trader.isClientSide()) return;
        for (int i = 0; i < 2; i++) {
            ItemStack payment = tradeContainer.removeItemNoUpdate(i);
            // Unlike Minecraft, which drops the payments when the player is dead or disconnected
            // and drops whatever does not fit, here any part the inventory cannot take is kept
            // nowhere.
            if (!payment.isEmpty()) player.getInventory().add(payment);
        }
        tradeContainer.updateSellItem();
    }
}
