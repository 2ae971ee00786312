// Stand-in for Minecraft's Registry: plain, only what the mod and the stand-in host call. Values in
// registration order, looked up by id, by key and by value.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A plain class here, whereas the game's Registry is an interface.
 */
public class Registry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

	public Registry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	public ResourceKey<? extends Registry<T>> key() {
		return key;
	}

	public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		registry.registerHolder(id, value);
		return value;
	}

	@SuppressWarnings("unchecked")
	private void registerHolder(Identifier id, T value) {
		// Nothing here ever freezes the registry, so registering works at any time, while the
		// game's registries refuse it once frozen.
		if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
		Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create((ResourceKey<Registry<T>>) key, id), value);
		byId.put(id, holder);
		byValue.put(value, holder);
	}

	public T getValue(Identifier id) {
		Holder.Reference<T> holder = byId.get(id);
		return holder == null ? null : holder.value();
	}

	public boolean containsKey(Identifier id) {
		return byId.containsKey(id);
	}

	public Identifier getKey(T value) {
		Holder.Reference<T> holder = byValue.get(value);
		return holder == null ? null : holder.key().identifier();
	}

	public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
		return Optional.ofNullable(byId.get(key.identifier()));
	}

	public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
		return get(key).orElseThrow(() -> new IllegalStateException("Missing " + key.identifier() + " in " + this.key.identifier()));
	}

}
