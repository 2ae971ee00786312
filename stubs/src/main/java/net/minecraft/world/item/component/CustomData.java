// Stand-in for Minecraft's CustomData: plain, only what the mod calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

/** A stack's free-form NBT. Kept as NBT only: its codec works with NbtOps. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    /**
     * Encoding fails for any ops but NbtOps, and parsing fails for any input that is not a
     * CompoundTag; Minecraft's codec also converts other formats such as JSON.
     */
    @SuppressWarnings("unchecked")
    public static final Codec<CustomData> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CustomData data) {
            return ops instanceof NbtOps ? DataResult.success((T) data.copyTag()) : DataResult.error(() -> "Custom data is kept as NBT only");
        }

        public <T> DataResult<CustomData> parse(DynamicOps<T> ops, T input) {
            return input instanceof CompoundTag tag ? DataResult.success(of(tag)) : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }
    public CompoundTag copyTag() { return tag.copy(); }
    @Override public boolean equals(Object o) { return o instanceof CustomData other && tag.equals(other.tag); }
    @Override public int hashCode() { return tag.hashCode(); }
}
