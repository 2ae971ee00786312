// Stand-in for DataFixerUpper's DataResult: plain, only what the mod and the stand-in call.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Either a value or an error message, never both. */
public final class DataResult<R> {
	public record Error<R>(String message) {
	}

	private final R value;
	private final Supplier<String> message;

	private DataResult(R value, Supplier<String> message) {
		this.value = value;
		this.message = message;
	}

	public static <R> DataResult<R> success(R value) {
		return new DataResult<>(value, null);
	}

	/**
	 * An error here carries no partial result and no lifecycle, while DataFixerUpper's results can
	 * hold both.
	 */
	public static <R> DataResult<R> error(Supplier<String> message) {
		return new DataResult<>(null, message);
	}

	public boolean isSuccess() {
		return message == null;
	}

	public boolean isError() {
		return message != null;
	}

	public Optional<R> result() {
		return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
	}

	public Optional<Error<R>> error() {
		return isSuccess() ? Optional.empty() : Optional.of(new Error<>(message.get()));
	}

	public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
		return isSuccess() ? success(f.apply(value)) : error(message);
	}

	@SuppressWarnings("unchecked")
	public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
		return isSuccess() ? f.apply(value) : (DataResult<T>) this;
	}

	public DataResult<R> mapError(Function<String, String> f) {
		return isSuccess() ? this : error(() -> f.apply(message.get()));
	}

	public R getOrThrow() {
		return getOrThrow(IllegalStateException::new);
	}

	public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
		if (isError()) throw exception.apply(message.get());
		return value;
	}

	@Override
	public String toString() {
		return isSuccess() ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']";
	}
}
