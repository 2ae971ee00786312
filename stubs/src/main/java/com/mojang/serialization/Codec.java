// Stand-in for DataFixerUpper's Codec: plain, only what the mod and the stand-in call.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Turns values into a serialized form and back; failures are error results, never exceptions. */
public interface Codec<A> {
	<T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

	<T> DataResult<A> parse(DynamicOps<T> ops, T input);

	Codec<Integer> INT = primitive(DynamicOps::createInt, (ops, t) -> ops.getNumberValue(t).map(Number::intValue));
	Codec<Long> LONG = primitive(DynamicOps::createLong, (ops, t) -> ops.getNumberValue(t).map(Number::longValue));
	Codec<Float> FLOAT = primitive(DynamicOps::createFloat, (ops, t) -> ops.getNumberValue(t).map(Number::floatValue));
	Codec<Boolean> BOOL = primitive(DynamicOps::createBoolean, DynamicOps::getBooleanValue);
	Codec<String> STRING = primitive(DynamicOps::createString, DynamicOps::getStringValue);

	@SuppressWarnings("unchecked")
	private static <A> Codec<A> primitive(BiFunction<DynamicOps<Object>, A, Object> encode, BiFunction<DynamicOps<Object>, Object, DataResult<A>> decode) {
		return new Codec<>() {
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
				return DataResult.success((T) encode.apply((DynamicOps<Object>) ops, value));
			}

			public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
				return decode.apply((DynamicOps<Object>) ops, input);
			}
		};
	}

	static Codec<Integer> intRange(int min, int max) {
		return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
				: DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
	}

	static Codec<String> string(int min, int max) {
		return STRING.validate(s -> s.length() >= min && s.length() <= max ? DataResult.success(s)
				: DataResult.error(() -> "String \"" + s + "\" is out of range: " + s.length() + ", expected range [" + min + "-" + max + "]"));
	}

	static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
		return new Codec<>() {
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> map) {
				Map<String, T> out = new LinkedHashMap<>();
				for (var e : map.entrySet()) {
					var key = keys.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
					var value = values.encodeStart(ops, e.getValue());
					if (key.isError()) return DataResult.error(() -> key.error().get().message());
					if (value.isError()) return DataResult.error(() -> value.error().get().message());
					out.put(key.getOrThrow(), value.getOrThrow());
				}
				return DataResult.success(ops.createMap(out));
			}

			public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
				return ops.getMap(input).flatMap(in -> {
					Map<K, V> out = new LinkedHashMap<>();
					for (var e : in.entrySet()) {
						var key = keys.parse(ops, ops.createString(e.getKey()));
						var value = values.parse(ops, e.getValue());
						// Parsing stops at the first bad entry. DataFixerUpper's map codec goes on
						// and keeps the good entries as a partial result beside the error.
						if (key.isError()) return DataResult.error(() -> key.error().get().message());
						if (value.isError()) return DataResult.error(() -> "Entry " + e.getKey() + ": " + value.error().get().message());
						out.put(key.getOrThrow(), value.getOrThrow());
					}
					return DataResult.success(Collections.unmodifiableMap(out));
				});
			}
		};
	}

	default Codec<List<A>> listOf() {
		return listOf(0, Integer.MAX_VALUE);
	}

	default Codec<List<A>> listOf(int min, int max) {
		Codec<A> element = this;
		Function<Integer, DataResult<Void>> size = n -> n >= min && n <= max ? DataResult.success(null)
				: DataResult.error(() -> "List has " + n + " elements, expected range [" + min + "-" + max + "]");
		return new Codec<>() {
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> list) {
				if (size.apply(list.size()).isError()) return size.apply(list.size()).map(v -> null);
				List<T> out = new ArrayList<>();
				for (A a : list) {
					var r = element.encodeStart(ops, a);
					if (r.isError()) return r;
					out.add(r.getOrThrow());
				}
				return DataResult.success(ops.createList(out.stream()));
			}

			public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
				return ops.getStream(input).flatMap(stream -> {
					List<A> out = new ArrayList<>();
					for (T t : stream.toList()) {
						var r = element.parse(ops, t);
						// Parsing stops at the first bad element. DataFixerUpper's list codec
						// parses the rest and keeps the good elements as a partial result beside
						// the error.
						if (r.isError()) return DataResult.error(() -> "Element " + out.size() + ": " + r.error().get().message());
						out.add(r.getOrThrow());
					}
					return size.apply(out.size()).map(v -> Collections.unmodifiableList(out));
				});
			}
		};
	}

	default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
	}

	default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
			Function<? super S, ? extends DataResult<? extends A>> from) {
		Codec<A> base = this;
		return new Codec<>() {
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
				return from.apply(value).flatMap(a -> base.encodeStart(ops, a));
			}

			public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
				return base.parse(ops, input).flatMap(a -> to.apply(a).map(s -> s));
			}
		};
	}

	default Codec<A> validate(Function<A, DataResult<A>> check) {
		return flatXmap(check, check);
	}

	default MapCodec<A> fieldOf(String name) {
		Codec<A> codec = this;
		return new MapCodec<>() {
			public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> map) {
				T value = map.get(name);
				if (value == null) return DataResult.error(() -> "No key " + name + " in " + map.keySet());
				return codec.parse(ops, value).mapError(e -> name + ": " + e);
			}

			public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> map) {
				return codec.encodeStart(ops, value).map(t -> {
					map.put(name, t);
					return map;
				});
			}
		};
	}

	/** A missing field decodes as the default; a present field must parse; the default is not written. */
	default MapCodec<A> optionalFieldOf(String name, A fallback) {
		return optionalFieldOf(name).xmap(o -> o.orElse(fallback),
				a -> a.equals(fallback) ? Optional.empty() : Optional.of(a));
	}

	default MapCodec<Optional<A>> optionalFieldOf(String name) {
		MapCodec<A> field = fieldOf(name);
		return new MapCodec<>() {
			public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> map) {
				return map.containsKey(name) ? field.decode(ops, map).map(Optional::of) : DataResult.success(Optional.empty());
			}

			public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> map) {
				return value.isPresent() ? field.encode(value.get(), ops, map) : DataResult.success(map);
			}
		};
	}
}
