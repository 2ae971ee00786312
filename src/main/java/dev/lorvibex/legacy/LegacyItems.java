/*
 * Supplies shared codecs for NBT compounds and item stacks, in both Codec and buffer form, plus
 * the component that stores container contents on an item.
 */
package dev.lorvibex.legacy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;

public final class LegacyItems {
    private LegacyItems() {
    }

    /**
     * Converts any dynamic input into NBT and accepts only a compound, throwing otherwise.
     * Encoding just wraps the compound back in a Dynamic.
     */
    public static final Codec<CompoundTag> COMPOUND = Codec.PASSTHROUGH.xmap(value -> {
        Tag tag = value.convert(NbtOps.INSTANCE).getValue();
        if (tag instanceof CompoundTag compound) {
            return compound;
        }

        throw new IllegalArgumentException("Expected compound");
    }, value -> new Dynamic<>(NbtOps.INSTANCE, value));

    /**
     * Empty stacks encode as an empty compound rather than going through save.
     */
    public static final Codec<ItemStack> OPTIONAL_CODEC =
            COMPOUND.xmap(ItemStack::of, stack -> stack.isEmpty() ? new CompoundTag() : stack.save(new CompoundTag()));

    /**
     * Uses the buffer's own item read and write, which accept empty stacks.
     */
    public static final LegacyCodec<FriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            LegacyCodec.of(FriendlyByteBuf::writeItem, FriendlyByteBuf::readItem);

    /**
     * Rejects empty stacks in both directions: the first lambda runs after reading, and the second
     * runs before writing.
     */
    public static final LegacyCodec<FriendlyByteBuf, ItemStack> STREAM_CODEC =
            OPTIONAL_STREAM_CODEC.map(stack -> {
                if (stack.isEmpty()) {
                    throw new IllegalArgumentException("Expected item");
                }

                return stack;
            }, stack -> {
                if (stack.isEmpty()) {
                    throw new IllegalArgumentException("Expected item");
                }

                return stack;
            });

    /**
     * Stored under "playerbackpack:container" in the item tag. The codec is looked up on first use,
     * as LegacyContents.CODEC is still null here when LegacyContents starts initializing first.
     */
    public static final LegacyComponent<LegacyContents> CONTAINER =
            new LegacyComponent<>(
                    new ResourceLocation("playerbackpack", "container"),
                    ExtraCodecs.lazyInitializedCodec(() -> LegacyContents.CODEC)
            );
}
