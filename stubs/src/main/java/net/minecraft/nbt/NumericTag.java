// Stand-in for Minecraft's numeric NBT tags (byte, int, long, float) in one: plain, only what the stand-in calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record NumericTag(byte getId, Number box) implements Tag {
	public NumericTag copy() {
		return this;
	}

	public void write(DataOutput out) throws IOException {
		switch (getId) {
			case BYTE -> out.writeByte(box.byteValue());
			case INT -> out.writeInt(box.intValue());
			case LONG -> out.writeLong(box.longValue());
			default -> out.writeFloat(box.floatValue());
		}
	}
}
