// Stand-in for Minecraft's Holder: plain, only what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
	T value();

	Optional<ResourceKey<T>> unwrapKey();

	/** A registered value with its key. */
	final class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private final T value;

		public Reference(ResourceKey<T> key, T value) {
			this.key = key;
			this.value = value;
		}

		public ResourceKey<T> key() { return key; }

		@Override
		public T value() { return value; }

		@Override
		public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

		@Override
		public String toString() { return "Reference{" + key + "=" + value + "}"; }
	}
}
