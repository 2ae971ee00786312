// Stand-in for Minecraft's CompoundTag: plain, only what the mod and the stand-in call.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag implements Tag {
	final Map<String, Tag> tags = new LinkedHashMap<>();

	public boolean contains(String key) {
		return tags.containsKey(key);
	}

	public Tag get(String key) {
		return tags.get(key);
	}

	public Tag put(String key, Tag value) {
		return tags.put(key, value);
	}

	public byte getId() {
		return COMPOUND;
	}

	public CompoundTag copy() {
		CompoundTag copy = new CompoundTag();
		tags.forEach((k, v) -> copy.put(k, v.copy()));
		return copy;
	}

	public void write(DataOutput out) throws IOException {
		for (var e : tags.entrySet()) {
			out.writeByte(e.getValue().getId());
			out.writeUTF(e.getKey());
			e.getValue().write(out);
		}
		out.writeByte(0);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CompoundTag t && tags.equals(t.tags);
	}

	@Override
	public int hashCode() {
		return tags.hashCode();
	}

	/**
	 * Prints the backing map, not the stringified NBT form that the game's CompoundTag prints.
	 */
	@Override
	public String toString() {
		return tags.toString();
	}
}
