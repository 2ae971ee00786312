// Stand-in for Minecraft's IntArrayTag: plain, only what the stand-in calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The record's toString shows the array's identity, not its numbers as the game's tag does.
 */
public record IntArrayTag(int[] values) implements Tag {
	public byte getId() {
		return INT_ARRAY;
	}

	public IntArrayTag copy() {
		return new IntArrayTag(values.clone());
	}

	public void write(DataOutput out) throws IOException {
		out.writeInt(values.length);
		for (int v : values) out.writeInt(v);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IntArrayTag t && Arrays.equals(values, t.values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}
}
