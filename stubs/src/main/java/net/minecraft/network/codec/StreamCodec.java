// Stand-in for Minecraft's StreamCodec: plain, only what the mod and the stand-in call.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** Writes a value to a buffer of type B and reads it back. */
public interface StreamCodec<B, V> {
	V decode(B buffer);

	void encode(B buffer, V value);

	static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
		return new StreamCodec<>() {
			public V decode(B buffer) {
				return decoder.apply(buffer);
			}

			public void encode(B buffer, V value) {
				encoder.accept(buffer, value);
			}
		};
	}

	@SuppressWarnings("unchecked")
	default <S extends B> StreamCodec<S, V> cast() {
		return (StreamCodec<S, V>) this;
	}
}
