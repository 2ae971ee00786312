// Stand-in for Minecraft's ByteBufCodecs: plain, only what the mod and the stand-in call.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
	private ByteBufCodecs() {
	}

	/** Sends the value as NBT made by the codec; a value the codec refuses throws on either side. */
	public static <T> StreamCodec<FriendlyByteBuf, T> fromCodec(Codec<T> codec) {
		return StreamCodec.of(
				(buffer, value) -> buffer.writeNbt(codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow(e -> new IllegalArgumentException("Failed to encode: " + e))),
				buffer -> codec.parse(NbtOps.INSTANCE, buffer.readNbt()).getOrThrow(e -> new IllegalArgumentException("Failed to decode: " + e)));
	}
}
