// Stand-in for Minecraft's NBT Tag: plain, only what the mod and the stand-in call.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A value of the named binary format; write/read carry the payload only (the id goes first, written by the caller). */
public interface Tag {
	byte BYTE = 1, INT = 3, LONG = 4, FLOAT = 5, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11;

	byte getId();

	Tag copy();

	void write(DataOutput out) throws IOException;

	static Tag read(byte id, DataInput in) throws IOException {
		switch (id) {
			case BYTE: return new NumericTag(id, in.readByte());
			case INT: return new NumericTag(id, in.readInt());
			case LONG: return new NumericTag(id, in.readLong());
			case FLOAT: return new NumericTag(id, in.readFloat());
			case STRING: return new StringTag(in.readUTF());
			case LIST: {
				ListTag list = new ListTag();
				for (int n = in.readInt(); n > 0; n--) list.add(read(in.readByte(), in));
				return list;
			}
			case COMPOUND: {
				CompoundTag tag = new CompoundTag();
				for (byte type; (type = in.readByte()) != 0; ) tag.put(in.readUTF(), read(type, in));
				return tag;
			}
			case INT_ARRAY: {
				int[] values = new int[in.readInt()];
				for (int k = 0; k < values.length; k++) values[k] = in.readInt();
				return new IntArrayTag(values);
			}
			default: throw new IOException("Unknown tag type " + id);
		}
	}
}
