// Stand-in for DataFixerUpper's RecordCodecBuilder: plain, only what the mod and the stand-in call.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * One field of a record (its codec and getter), or a whole record once applied. Decoding reads every
 * field, reports the failed ones as an error, and otherwise calls the constructor (whose exceptions
 * pass through, as in the real library). Group arities: those the mod and the stand-in call.
 */
public final class RecordCodecBuilder<O, F> {
	private final Function<O, F> getter;
	private final MapCodec<F> codec;

	public RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
		this.getter = getter;
		this.codec = codec;
	}

	public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
		return builder.apply(new Instance<>()).codec.codec();
	}

	@SuppressWarnings("unchecked")
	private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
		return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>() {
			public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> map) {
				Object[] values = new Object[fields.size()];
				List<String> errors = new ArrayList<>();
				for (int k = 0; k < values.length; k++) {
					var r = fields.get(k).codec.decode(ops, map);
					if (r.isError()) errors.add(r.error().get().message());
					else values[k] = r.getOrThrow();
				}
				return errors.isEmpty() ? DataResult.success(constructor.apply(values)) : DataResult.error(() -> String.join("; ", errors));
			}

			public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> map) {
				for (var field : fields) {
					var r = ((RecordCodecBuilder<O, Object>) field).codec.encode(((RecordCodecBuilder<O, Object>) field).getter.apply(value), ops, map);
					// Encoding stops at the first failing field and leaves the fields already
					// written in the map. DataFixerUpper's record codec goes on through the
					// remaining fields and joins their errors.
					if (r.isError()) return r;
				}
				return DataResult.success(map);
			}
		});
	}

	public static final class Instance<O> {
		public <A,B> P2<O, A,B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) { return new P2<>(List.of(a, b)); }
		public <A,B,C> P3<O, A,B,C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) { return new P3<>(List.of(a, b, c)); }
		public <A,B,C,D,E> P5<O, A,B,C,D,E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) { return new P5<>(List.of(a, b, c, d, e)); }
		public <A,B,C,D,E,F> P6<O, A,B,C,D,E,F> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f) { return new P6<>(List.of(a, b, c, d, e, f)); }
		public <A,B,C,D,E,F,G,H> P8<O, A,B,C,D,E,F,G,H> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h) { return new P8<>(List.of(a, b, c, d, e, f, g, h)); }
		public <A,B,C,D,E,F,G,H,I> P9<O, A,B,C,D,E,F,G,H,I> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i) { return new P9<>(List.of(a, b, c, d, e, f, g, h, i)); }
		public <A,B,C,D,E,F,G,H,I,J,K,L> P12<O, A,B,C,D,E,F,G,H,I,J,K,L> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g, RecordCodecBuilder<O, H> h, RecordCodecBuilder<O, I> i, RecordCodecBuilder<O, J> j, RecordCodecBuilder<O, K> k, RecordCodecBuilder<O, L> l) { return new P12<>(List.of(a, b, c, d, e, f, g, h, i, j, k, l)); }
	}

	public interface F2<A,B, R> { R apply(A a, B b); }
	@SuppressWarnings("unchecked") public record P2<O, A,B>(List<RecordCodecBuilder<O, ?>> f) {
		public RecordCodecBuilder<O, O> apply(Instance<O> i, F2<A,B, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1])); }
	}
	public interface F3<A,B,C, R> { R apply(A a, B b, C c); }
	@SuppressWarnings("unchecked") public record P3<O, A,B,C>(List<RecordCodecBuilder<O, ?>> f) {
		public RecordCodecBuilder<O, O> apply(Instance<O> i, F3<A,B,C, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2])); }
	}
	public interface F5<A,B,C,D,E, R> { R apply(A a, B b, C c, D d, E e); }
	@SuppressWarnings("unchecked") public record P5<O, A,B,C,D,E>(List<RecordCodecBuilder<O, ?>> f) {
		public RecordCodecBuilder<O, O> apply(Instance<O> i, F5<A,B,C,D,E, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4])); }
	}
	public interface F6<A,B,C,D,E,F, R> { R apply(A a, B b, C c, D d, E e, F f); }
	@SuppressWarnings("unchecked") public record P6<O, A,B,C,D,E,F>(List<RecordCodecBuilder<O, ?>> f) {
		public RecordCodecBuilder<O, O> apply(Instance<O> i, F6<A,B,C,D,E,F, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5])); }
	}
	public interface F8<A,B,C,D,E,F,G,H, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h); }
	@SuppressWarnings("unchecked") public record P8<O, A,B,C,D,E,F,G,H>(List<RecordCodecBuilder<O, ?>> f) {
		public RecordCodecBuilder<O, O> apply(Instance<O> i, F8<A,B,C,D,E,F,G,H, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7])); }
	}
	public interface F9<A,B,C,D,E,F,G,H,I, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i); }
	@SuppressWarnings("unchecked") public record P9<O, A,B,C,D,E,F,G,H,I>(List<RecordCodecBuilder<O, ?>> f) {
		public RecordCodecBuilder<O, O> apply(Instance<O> i, F9<A,B,C,D,E,F,G,H,I, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8])); }
	}
	public interface F12<A,B,C,D,E,F,G,H,I,J,K,L, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l); }
	@SuppressWarnings("unchecked") public record P12<O, A,B,C,D,E,F,G,H,I,J,K,L>(List<RecordCodecBuilder<O, ?>> f) {
		public RecordCodecBuilder<O, O> apply(Instance<O> i, F12<A,B,C,D,E,F,G,H,I,J,K,L, O> fn) { return build(f, v -> fn.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9], (K) v[10], (L) v[11])); }
	}
}
