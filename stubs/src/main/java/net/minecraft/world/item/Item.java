// Stand-in for Minecraft's Item: plain, only what the mod calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** An item kind: its id (from its properties) and stack size; subclasses give its uses. */
public class Item implements ItemLike {
    /** An item by its registered id; air is refused. */
    public static final Codec<Item> CODEC = Identifier.CODEC.flatXmap(
            id -> BuiltInRegistries.ITEM.getValue(id) instanceof Item item && item != Items.AIR ? DataResult.success(item) : DataResult.error(() -> "Unknown or empty item: " + id),
            item -> DataResult.success(BuiltInRegistries.ITEM.getKey(item)));
    private final ResourceKey<Item> id;
    private final int maxStackSize;

    /**
     * Unlike Minecraft, whose Item constructor throws when the properties carry no id, this stub
     * accepts one; getDescriptionId and toString then throw.
     */
    public Item(Properties properties) {
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
    }

    @Override public Item asItem() { return this; }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    /**
     * Minecraft turns each slash in the path into a dot; here a slash stays as it is.
     */
    public String getDescriptionId() { return "item." + id.identifier().getNamespace() + "." + id.identifier().getPath(); }
    @Override public String toString() { return id.identifier().toString(); }

    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity entity, InteractionHand hand) { return InteractionResult.PASS; }
    public void onCraftedBy(ItemStack stack, Player player) { }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
