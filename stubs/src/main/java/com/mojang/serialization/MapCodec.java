// Stand-in for DataFixerUpper's MapCodec: plain, only what the mod and the stand-in call.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Reads and writes some named fields of a map. */
public interface MapCodec<A> {
	<T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> map);

	<T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> map);

	default Codec<A> codec() {
		MapCodec<A> fields = this;
		return new Codec<>() {
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
				return fields.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
			}

			public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
				return ops.getMap(input).flatMap(map -> fields.decode(ops, map));
			}
		};
	}

	default <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return new RecordCodecBuilder<>(getter, this);
	}

	default <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		MapCodec<A> base = this;
		return new MapCodec<>() {
			public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> map) {
				return base.decode(ops, map).map(to);
			}

			public <T> DataResult<Map<String, T>> encode(S value, DynamicOps<T> ops, Map<String, T> map) {
				return base.encode(from.apply(value), ops, map);
			}
		};
	}
}
