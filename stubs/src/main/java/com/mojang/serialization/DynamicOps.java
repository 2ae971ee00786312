// Stand-in for DataFixerUpper's DynamicOps: plain, only what the stand-in's codecs need.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** A serialized format. Maps are keyed by strings, as both NBT and JSON keep them. */
public interface DynamicOps<T> {
	T createInt(int value);

	T createLong(long value);

	T createFloat(float value);

	T createBoolean(boolean value);

	T createString(String value);

	T createList(Stream<T> values);

	T createMap(Map<String, T> map);

	DataResult<Number> getNumberValue(T input);

	DataResult<Boolean> getBooleanValue(T input);

	DataResult<String> getStringValue(T input);

	DataResult<Stream<T>> getStream(T input);

	DataResult<Map<String, T>> getMap(T input);

	default T createIntList(IntStream values) {
		return createList(values.mapToObj(this::createInt));
	}

	default DataResult<IntStream> getIntStream(T input) {
		return getStream(input).flatMap(s -> {
			var list = s.map(this::getNumberValue).toList();
			if (list.stream().anyMatch(DataResult::isError)) return DataResult.error(() -> "Some elements are not ints: " + input);
			return DataResult.success(list.stream().mapToInt(r -> r.result().orElseThrow().intValue()));
		});
	}
}
