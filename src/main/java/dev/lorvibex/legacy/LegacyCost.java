/*
 * Wraps a non-empty, copied item stack as one trade price and matches offered stacks against it.
 */
package dev.lorvibex.legacy;

import java.util.Optional;

import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

public record LegacyCost(ItemStack itemStack) {
    public LegacyCost(Item item, int count) {
        this(new ItemStack(item, count));
    }

    public LegacyCost {
        if (itemStack.isEmpty()) {
            throw new IllegalArgumentException("Empty trade cost");
        }

        itemStack = itemStack.copy();
    }

    public ItemStack itemStack() {
        return itemStack.copy();
    }

    public int count() {
        return itemStack.getCount();
    }

    /**
     * Matches on item type and, when the cost has a tag, requires that tag's contents within the
     * stack's tag, so extra keys on the stack still pass. Count is not checked here.
     */
    public boolean test(ItemStack stack) {
        return !stack.isEmpty()
                && stack.is(itemStack.getItem())
                && (!itemStack.hasTag()
                || stack.hasTag()
                && NbtUtils.compareNbt(itemStack.getTag(), stack.getTag(), true));
    }

    public static LegacyCost primary(MerchantOffer offer) {
        return new LegacyCost(offer.getBaseCostA());
    }

    /**
     * An empty second cost becomes Optional.empty, because the constructor rejects empty stacks.
     */
    public static Optional<LegacyCost> secondary(MerchantOffer offer) {
        return offer.getCostB().isEmpty()
                ? Optional.empty()
                : Optional.of(new LegacyCost(offer.getCostB()));
    }
}
