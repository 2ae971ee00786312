// Stand-in for Minecraft's UUIDUtil: plain, only what the mod and the stand-in call.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Function;

public final class UUIDUtil {
	/** Four ints, most significant first. */
	public static final Codec<UUID> CODEC = intArray(4,
			a -> new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL),
			u -> new int[] {(int) (u.getMostSignificantBits() >> 32), (int) u.getMostSignificantBits(),
					(int) (u.getLeastSignificantBits() >> 32), (int) u.getLeastSignificantBits()});
	/** The dashed text form. */
	public static final Codec<UUID> STRING_CODEC = Codec.STRING.flatXmap(s -> {
		try {
			return DataResult.success(UUID.fromString(s));
		} catch (IllegalArgumentException e) {
			return DataResult.error(() -> "Invalid UUID " + s + ": " + e.getMessage());
		}
	}, u -> DataResult.success(u.toString()));

	private UUIDUtil() {
	}

	/** A codec for a value stored as exactly {@code size} ints. */
	static <A> Codec<A> intArray(int size, Function<int[], A> to, Function<A, int[]> from) {
		return new Codec<>() {
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
				return DataResult.success(ops.createIntList(Arrays.stream(from.apply(value))));
			}

			public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
				return ops.getIntStream(input).flatMap(s -> {
					int[] a = s.toArray();
					return a.length == size ? DataResult.success(to.apply(a)) : DataResult.error(() -> "Input is not a list of " + size + " ints");
				});
			}
		};
	}
}
