/*
 * Builds codecs that reject strings or lists whose length falls outside an inclusive range,
 * checked both when decoding and when encoding.
 */
package dev.lorvibex.legacy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;

public final class LegacyRanges {
    private LegacyRanges() {
    }

    public static Codec<String> string(int min, int max) {
        return Codec.STRING.flatXmap(
                value -> bounded(value, value.length(), min, max),
                value -> bounded(value, value.length(), min, max)
        );
    }

    public static <T> Codec<List<T>> list(Codec<T> codec, int min, int max) {
        return codec.listOf().flatXmap(
                value -> bounded(value, value.size(), min, max),
                value -> bounded(value, value.size(), min, max)
        );
    }

    /**
     * Both bounds are inclusive: with min 1 and max 16, lengths 1 and 16 pass, while 0 and 17
     * return an error result.
     */
    private static <T> DataResult<T> bounded(T value, int size, int min, int max) {
        return size >= min && size <= max
                ? DataResult.success(value)
                : DataResult.error(() -> "Value length outside " + min + ".." + max);
    }
}
