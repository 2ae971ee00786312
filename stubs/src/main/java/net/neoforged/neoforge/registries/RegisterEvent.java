// Stand-in for NeoForge's RegisterEvent: one per registry; register puts the value into that registry.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModLoader;

public class RegisterEvent extends Event {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Identifier name, Supplier<T> value) {
        if (key.equals(registry.key())) {
            Registry.register((Registry<T>) registry, name, value.get());
            ModLoader.REGISTERED.computeIfAbsent(key, k -> new ArrayList<>()).add(name);
        }
    }
}
