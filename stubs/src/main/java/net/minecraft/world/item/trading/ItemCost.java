// Stand-in for Minecraft's ItemCost: plain, only what the mod calls.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A price: count of an item. Any stack of that item matches. */
public record ItemCost(Item item, int count) implements Predicate<ItemStack> {
    public static final Codec<ItemCost> CODEC = RecordCodecBuilder.create(i -> i.group(
            Item.CODEC.fieldOf("id").forGetter(ItemCost::item),
            Codec.intRange(1, 99).fieldOf("count").forGetter(ItemCost::count)
    ).apply(i, ItemCost::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemCost> STREAM_CODEC = StreamCodec.of((buf, cost) -> {
        buf.writeIdentifier(BuiltInRegistries.ITEM.getKey(cost.item));
        buf.writeVarInt(cost.count);
    }, buf -> new ItemCost(Objects.requireNonNull(BuiltInRegistries.ITEM.getValue(buf.readIdentifier()), "Unknown item"), buf.readVarInt()));

    public ItemStack itemStack() { return new ItemStack(item, count); }
    /**
     * Matches on the item alone; Minecraft's ItemCost also requires the stack to meet its
     * component predicate.
     */
    @Override public boolean test(ItemStack stack) { return stack.is(item); }
}
