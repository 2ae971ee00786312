// Stand-in for Minecraft's ItemStack: plain, only what the mod calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * A count of an item with data components. Components are saved with their type's codec and sent
 * with its stream codec; types without one are left out.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private static final Codec<Map<DataComponentType<?>, Object>> COMPONENTS_CODEC = new Codec<>() {
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<DataComponentType<?>, Object> components) {
            Map<String, T> out = new LinkedHashMap<>();
            for (var entry : components.entrySet()) {
                var codec = (Codec<Object>) entry.getKey().codec();
                if (codec == null) continue;
                DataResult<T> value = codec.encodeStart(ops, entry.getValue());
                if (value.isError()) return value;
                out.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey()).toString(), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }

        public <T> DataResult<Map<DataComponentType<?>, Object>> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(in -> {
                Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
                for (var entry : in.entrySet()) {
                    Identifier id = Identifier.tryParse(entry.getKey());
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null || type.codec() == null) return DataResult.error(() -> "Unknown component: " + entry.getKey());
                    DataResult<?> value = type.codec().parse(ops, entry.getValue());
                    if (value.isError()) return DataResult.error(() -> entry.getKey() + ": " + value.error().get().message());
                    out.put(type, value.getOrThrow());
                }
                return DataResult.success(out);
            });
        }
    };
    /** Saves a non-empty stack; an empty one, or one of air, is an error. */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            Item.CODEC.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.intRange(1, 99).fieldOf("count").forGetter(ItemStack::getCount),
            COMPONENTS_CODEC.optionalFieldOf("components", Map.of()).forGetter(stack -> stack.components)
    ).apply(i, ItemStack::new));
    /** Sends a stack that may be empty: the count (0 for empty), the item id, then the components. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStack::write, ItemStack::read);
    /** Sends a non-empty stack; an empty one throws. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of((buf, stack) -> {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
        write(buf, stack);
    }, buf -> {
        ItemStack stack = read(buf);
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
        return stack;
    });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, Map.of());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }
    /**
     * Minecraft reads the stack's max_stack_size component, so one stack can differ from its item;
     * here it is always the item's default.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }
    public boolean is(Item other) { return getItem() == other; }

    /** Takes up to amount off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }
    public ItemStack copyWithCount(int count) { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }

    /**
     * Only components set on this stack are seen: unlike Minecraft, get, getOrDefault and has do
     * not fall back to the item's default components.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T value = get(type); return value == null ? fallback : value; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) { return (T) (value == null ? components.remove(type) : components.put(type, value)); }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return isSameItem(a, b) && (a.isEmpty() || a.components.equals(b.components)); }
    public static boolean matches(ItemStack a, ItemStack b) { return a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }

    /**
     * Unlike Minecraft, a custom_name or item_name component is not used; the name is always the
     * item's translation key.
     */
    public Component getHoverName() { return Component.translatable(getItem().getDescriptionId()); }
    /**
     * The amount is ignored here; Minecraft also adds it to the player's crafted-item statistic.
     */
    public void onCraftedBy(Player player, int amount) { getItem().onCraftedBy(this, player); }
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public InteractionResult interactLivingEntity(Player player, LivingEntity entity, InteractionHand hand) { return getItem().interactLivingEntity(this, player, entity, hand); }

    @Override public String toString() { return getCount() + " " + getItem(); }

    private static void write(RegistryFriendlyByteBuf buf, ItemStack stack) {
        buf.writeVarInt(stack.getCount());
        if (stack.isEmpty()) return;
        // Unlike Minecraft, which writes the item's numeric registry id and a component patch,
        // this writes identifiers, so the bytes do not match Minecraft's format.
        buf.writeIdentifier(BuiltInRegistries.ITEM.getKey(stack.item));
        var synced = stack.components.keySet().stream().filter(type -> type.streamCodec() != null).toList();
        buf.writeVarInt(synced.size());
        for (DataComponentType<?> type : synced) {
            buf.writeIdentifier(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
            writeComponent(buf, type, stack.components.get(type));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeComponent(RegistryFriendlyByteBuf buf, DataComponentType<T> type, Object value) {
        type.streamCodec().encode(buf, (T) value);
    }

    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        Item item = Objects.requireNonNull(BuiltInRegistries.ITEM.getValue(buf.readIdentifier()), "Unknown item");
        Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        for (int i = buf.readVarInt(); i > 0; i--) {
            DataComponentType<?> type = Objects.requireNonNull(BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(buf.readIdentifier()), "Unknown component");
            components.put(type, type.streamCodec().decode(buf));
        }
        return new ItemStack(item, count, components);
    }
}
