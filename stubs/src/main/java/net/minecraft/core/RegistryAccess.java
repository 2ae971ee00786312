// Stand-in for Minecraft's RegistryAccess: plain, only what the mod calls; it looks up the built-in
// registries.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
	public static final RegistryAccess INSTANCE = new RegistryAccess();

	private RegistryAccess() {
	}

	@SuppressWarnings("unchecked")
	public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
		for (Registry<?> registry : BuiltInRegistries.ALL)
			if (registry.key().equals(key)) return (Registry<T>) registry;
		throw new IllegalStateException("Missing registry: " + key.identifier());
	}
}
