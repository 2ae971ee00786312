/*
 * Holds an immutable list of copied item stacks for stored inventory, encoded as a list of
 * optional items. The held stacks are copied on the way in and on every way out, so callers never
 * get them directly.
 */
package dev.lorvibex.legacy;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

public final class LegacyContents {
    public static final Codec<LegacyContents> CODEC = LegacyItems.OPTIONAL_CODEC.listOf()
            .xmap(LegacyContents::fromItems, value -> value.stream().toList());
    public static final LegacyContents EMPTY = new LegacyContents(List.of());

    private final List<ItemStack> items;

    private LegacyContents(List<ItemStack> source) {
        // Lists longer than 252 entries are rejected, including during decoding, which goes
        // through fromItems.
        if (source.size() > 252) {
            throw new IllegalArgumentException("Excess storage entries");
        }

        this.items = source.stream().map(ItemStack::copy).toList();
    }

    /**
     * Trailing empty stacks are dropped: [A, empty, B, empty, empty] keeps three entries, and an
     * all-empty list becomes empty.
     */
    public static LegacyContents fromItems(List<ItemStack> source) {
        int end = source.size();
        while (end > 0 && source.get(end - 1).isEmpty()) {
            end--;
        }

        return new LegacyContents(source.subList(0, end));
    }

    /**
     * Only the first items.size() slots are written; later slots in target are left as they were.
     */
    public void copyInto(List<ItemStack> target) {
        if (target.size() < items.size()) {
            throw new IllegalArgumentException("Storage capacity mismatch");
        }

        for (int i = 0; i < items.size(); i++) {
            target.set(i, items.get(i).copy());
        }
    }

    public Stream<ItemStack> stream() {
        return items.stream().map(ItemStack::copy);
    }

    public Stream<ItemStack> nonEmptyStream() {
        return stream().filter(stack -> !stack.isEmpty());
    }
}
