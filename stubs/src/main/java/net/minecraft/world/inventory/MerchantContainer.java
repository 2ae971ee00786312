// Stand-in for Minecraft's MerchantContainer: plain, only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

/** Two payment slots and a result slot showing what the payments buy (the hinted offer first). */
public class MerchantContainer extends SimpleContainer {
    private final Merchant merchant;
    private MerchantOffer activeOffer;
    private int selectionHint;

    public MerchantContainer(Merchant merchant) {
        super(3);
        this.merchant = merchant;
    }

    public MerchantOffer getActiveOffer() { return activeOffer; }

    public void setSelectionHint(int hint) {
        selectionHint = hint;
        updateSellItem();
    }

    @Override public void setItem(int slot, ItemStack stack) {
        super.setItem(slot, stack);
        if (slot < 2) updateSellItem();
    }

    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack taken = super.removeItem(slot, count);
        if (slot < 2) updateSellItem();
        return taken;
    }

    public void updateSellItem() {
        ItemStack a = getItem(0), b = getItem(1);
        if (a.isEmpty()) {
            a = b;
            b = ItemStack.EMPTY;
        }
        MerchantOffer offer = a.isEmpty() ? null : merchant.getOffers().getRecipeFor(a, b, selectionHint);
        // Unlike Minecraft, which also tries the swapped payments when the first match is out of
        // stock, this stub tries them only when nothing matched.
        if (offer == null && !a.isEmpty()) offer = merchant.getOffers().getRecipeFor(b, a, selectionHint);
        activeOffer = offer == null || offer.isOutOfStock() ? null : offer;
        super.setItem(2, activeOffer == null ? ItemStack.EMPTY : activeOffer.getResult().copy());
    }
}
