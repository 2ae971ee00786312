/*
 * Stores one codec-encoded value in an item stack's NBT under the key id.toString(), for example
 * "playerbackpack:container". Reads return null when the key is absent and throw when the stored
 * tag fails to parse.
 */
package dev.lorvibex.legacy;

import com.mojang.serialization.Codec;

import java.util.Objects;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record LegacyComponent<T>(ResourceLocation id, Codec<T> codec) {
    public LegacyComponent {
        Objects.requireNonNull(id);
        Objects.requireNonNull(codec);
    }

    public boolean has(ItemStack stack) {
        return stack.hasTag() && stack.getTag().contains(id.toString());
    }

    public T get(ItemStack stack) {
        if (!has(stack)) {
            return null;
        }

        return codec.parse(NbtOps.INSTANCE, stack.getTag().get(id.toString()))
                .result()
                .orElseThrow(() -> new IllegalArgumentException("Invalid item data: " + id));
    }

    /**
     * The fallback applies only to an absent key; a tag that fails to parse still throws from get.
     */
    public T getOrDefault(ItemStack stack, T fallback) {
        T value = get(stack);
        return value == null ? fallback : value;
    }

    /**
     * Empty stacks and null values are rejected, and any existing value under the same key is
     * replaced.
     */
    public void set(ItemStack stack, T value) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Cannot store data on an empty stack");
        }

        Tag encoded = codec.encodeStart(NbtOps.INSTANCE, Objects.requireNonNull(value))
                .result()
                .orElseThrow(() -> new IllegalArgumentException("Invalid item data: " + id));
        stack.getOrCreateTag().put(id.toString(), encoded);
    }
}
