/*
 * Adapts values to FriendlyByteBuf packet buffers: var-ints are written directly, and any
 * serialization Codec goes through an NBT tag.
 */
package dev.lorvibex.legacy;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

public final class LegacyByteCodecs {
    private LegacyByteCodecs() {
    }

    public static final LegacyCodec<FriendlyByteBuf, Integer> VAR_INT =
            LegacyCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);

    public static <T> LegacyCodec<FriendlyByteBuf, T> fromCodec(Codec<T> codec) {
        return LegacyCodec.of((buffer, value) -> {
            // An encoding failure throws before anything is written. The tag may be of any NBT
            // type, so it is wrapped in a compound under "value" and read back the same way.
            Tag encoded = codec.encodeStart(NbtOps.INSTANCE, value)
                    .result()
                    .orElseThrow(() -> new IllegalArgumentException("Invalid payload"));
            CompoundTag envelope = new CompoundTag();
            envelope.put("value", encoded);
            buffer.writeNbt(envelope);
        }, buffer -> {
            // A null envelope, or one without "value", is rejected before parsing.
            CompoundTag envelope = buffer.readNbt();
            if (envelope == null || !envelope.contains("value")) {
                throw new IllegalArgumentException("Missing payload");
            }

            return codec.parse(NbtOps.INSTANCE, envelope.get("value"))
                    .result()
                    .orElseThrow(() -> new IllegalArgumentException("Invalid payload"));
        });
    }
}
