/*
 * Defines a two-way codec over a buffer type B, with factories and mapping that adapt a codec to
 * another value type or buffer subtype.
 */
package dev.lorvibex.legacy;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

public interface LegacyCodec<B, T> {
    void encode(B buffer, T value);

    T decode(B buffer);

    static <B, T> LegacyCodec<B, T> of(BiConsumer<B, T> encoder, Function<B, T> decoder) {
        return new LegacyCodec<B, T>() {
            @Override
            public void encode(B buffer, T value) {
                encoder.accept(buffer, value);
            }

            @Override
            public T decode(B buffer) {
                return decoder.apply(buffer);
            }
        };
    }

    /**
     * Writes nothing and decodes to the given value every time, for payloads that carry no data.
     */
    static <T> LegacyCodec<FriendlyByteBuf, T> unit(T value) {
        return of((buffer, ignored) -> {
        }, buffer -> value);
    }

    /**
     * Same as map with the arguments swapped: getter feeds encode, and factory builds the result
     * on decode.
     */
    static <B, V, T> LegacyCodec<B, T> composite(
            LegacyCodec<B, V> codec,
            Function<T, V> getter,
            Function<V, T> factory
    ) {
        return codec.map(factory, getter);
    }

    /**
     * factory converts after decoding; getter extracts the inner value before encoding.
     */
    default <V> LegacyCodec<B, V> map(Function<T, V> factory, Function<V, T> getter) {
        return of(
                (buffer, value) -> encode(buffer, getter.apply(value)),
                buffer -> factory.apply(decode(buffer))
        );
    }

    @SuppressWarnings("unchecked")
    default <V extends B> LegacyCodec<V, T> cast() {
        return (LegacyCodec<V, T>) this;
    }
}
