// Stand-in for Minecraft's NbtOps: plain, only what the mod and the stand-in call.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
	public static final NbtOps INSTANCE = new NbtOps();

	private NbtOps() {
	}

	public Tag createInt(int value) { return new NumericTag(Tag.INT, value); }
	public Tag createLong(long value) { return new NumericTag(Tag.LONG, value); }
	public Tag createFloat(float value) { return new NumericTag(Tag.FLOAT, value); }
	public Tag createBoolean(boolean value) { return new NumericTag(Tag.BYTE, (byte) (value ? 1 : 0)); }
	public Tag createString(String value) { return new StringTag(value); }
	public Tag createIntList(IntStream values) { return new IntArrayTag(values.toArray()); }

	public Tag createList(Stream<Tag> values) {
		ListTag list = new ListTag();
		values.forEach(list::add);
		return list;
	}

	public Tag createMap(Map<String, Tag> map) {
		CompoundTag tag = new CompoundTag();
		map.forEach(tag::put);
		return tag;
	}

	public DataResult<Number> getNumberValue(Tag input) {
		return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
	}

	/**
	 * Tests intValue, whereas the DataFixerUpper default tests byteValue, so an int tag of 256
	 * reads true here but false by that default.
	 */
	public DataResult<Boolean> getBooleanValue(Tag input) {
		return getNumberValue(input).map(n -> n.intValue() != 0);
	}

	public DataResult<String> getStringValue(Tag input) {
		return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
	}

	public DataResult<Stream<Tag>> getStream(Tag input) {
		if (input instanceof ListTag list) return DataResult.success(list.stream());
		if (input instanceof IntArrayTag array) return DataResult.success(Arrays.stream(array.values()).mapToObj(this::createInt));
		return DataResult.error(() -> "Not a list: " + input);
	}

	public DataResult<IntStream> getIntStream(Tag input) {
		return input instanceof IntArrayTag array ? DataResult.success(Arrays.stream(array.values())) : DynamicOps.super.getIntStream(input);
	}

	public DataResult<Map<String, Tag>> getMap(Tag input) {
		return input instanceof CompoundTag tag ? DataResult.success(new LinkedHashMap<>(tag.tags)) : DataResult.error(() -> "Not a map: " + input);
	}
}
