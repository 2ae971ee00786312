// Stand-in for Minecraft's StringTag: plain, only what the stand-in calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
	public byte getId() {
		return STRING;
	}

	public StringTag copy() {
		return this;
	}

	public void write(DataOutput out) throws IOException {
		out.writeUTF(value);
	}
}
