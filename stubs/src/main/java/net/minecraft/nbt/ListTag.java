// Stand-in for Minecraft's ListTag: plain, only what the stand-in calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public final class ListTag extends ArrayList<Tag> implements Tag {
	public byte getId() {
		return LIST;
	}

	public ListTag copy() {
		ListTag copy = new ListTag();
		forEach(t -> copy.add(t.copy()));
		return copy;
	}

	/**
	 * Writes each element's id before that element, while the game writes one element id before
	 * the size.
	 */
	public void write(DataOutput out) throws IOException {
		out.writeInt(size());
		for (Tag t : this) {
			out.writeByte(t.getId());
			t.write(out);
		}
	}
}
