// Stand-in for Minecraft's ResourceKey: plain, only what the mod and the stand-in call.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** A value's id within a registry, named by the registry's own id. */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
	private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

	public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
		return new ResourceKey<>(registry.identifier(), id);
	}

	public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
		return new ResourceKey<>(ROOT, id);
	}

	@Override
	public String toString() {
		return "ResourceKey[" + registry + " / " + identifier + "]";
	}
}
