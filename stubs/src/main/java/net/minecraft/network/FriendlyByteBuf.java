// Stand-in for Minecraft's FriendlyByteBuf: plain, only what the mod and the stand-in call. It wraps
// a netty ByteBuf (it is not one itself) and is the base buffer type of every stand-in StreamCodec.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public class FriendlyByteBuf {
	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) {
		this.source = source;
	}

	public int readableBytes() {
		return source.readableBytes();
	}

	public void writeVarInt(int value) {
		while ((value & ~0x7F) != 0) {
			source.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		source.writeByte(value);
	}

	public int readVarInt() {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
			byte b = source.readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return value;
		}
	}

	public void writeBoolean(boolean value) {
		source.writeBoolean(value);
	}

	public boolean readBoolean() {
		return source.readBoolean();
	}

	public void writeInt(int value) {
		source.writeInt(value);
	}

	public int readInt() {
		return source.readInt();
	}

	public void writeUUID(UUID id) {
		source.writeLong(id.getMostSignificantBits());
		source.writeLong(id.getLeastSignificantBits());
	}

	public UUID readUUID() {
		return new UUID(source.readLong(), source.readLong());
	}

	public void writeEnum(Enum<?> value) {
		writeVarInt(value.ordinal());
	}

	public <T extends Enum<T>> T readEnum(Class<T> type) {
		return type.getEnumConstants()[readVarInt()];
	}

	/** Refuses a string of more than maxLength characters (or 3 bytes each). */
	public void writeUtf(String s, int maxLength) {
		// Failures here throw IllegalArgumentException, while the game's buffer throws netty's
		// EncoderException when writing and DecoderException when reading.
		if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
		writeVarInt(bytes.length);
		source.writeBytes(bytes);
	}

	/** Refuses a received string longer than maxLength characters, checking its byte length first. */
	public String readUtf(int maxLength) {
		int length = readVarInt();
		if (length < 0 || length > maxLength * 3) throw new IllegalArgumentException("Received string buffer length " + length + " outside 0.." + maxLength * 3);
		if (length > source.readableBytes()) throw new IllegalArgumentException("Not enough bytes in buffer, expected " + length + ", but got " + source.readableBytes());
		String s = source.readCharSequence(length, StandardCharsets.UTF_8).toString();
		if (s.length() > maxLength) throw new IllegalArgumentException("Received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
		return s;
	}

	public void writeIdentifier(Identifier id) {
		writeUtf(id.toString(), 32767);
	}

	public Identifier readIdentifier() {
		return Identifier.parse(readUtf(32767));
	}

	/**
	 * Written as three ints (twelve bytes), while the game packs a block position into one long of
	 * eight bytes.
	 */
	public void writeBlockPos(BlockPos pos) {
		source.writeInt(pos.getX());
		source.writeInt(pos.getY());
		source.writeInt(pos.getZ());
	}

	public BlockPos readBlockPos() {
		return new BlockPos(source.readInt(), source.readInt(), source.readInt());
	}

	public void writeNbt(Tag tag) {
		try {
			var out = new ByteBufOutputStream(source);
			out.writeByte(tag.getId());
			tag.write(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * No size limit and no empty result here, so an end tag id fails as an unknown type, while the
	 * game's readNbt caps the size and returns null for an end tag.
	 */
	public Tag readNbt() {
		try {
			var in = new ByteBufInputStream(source);
			return Tag.read(in.readByte(), in);
		} catch (IOException e) {
			throw new IllegalArgumentException("Bad NBT", e);
		}
	}
}
