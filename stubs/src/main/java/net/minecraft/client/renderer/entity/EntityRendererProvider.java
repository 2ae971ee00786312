// Stand-in for Minecraft's EntityRendererProvider: plain, only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.item.ItemModelResolver;

public interface EntityRendererProvider {
    class Context {
        private final ItemModelResolver itemModelResolver;

        public Context(ItemModelResolver itemModelResolver) { this.itemModelResolver = itemModelResolver; }

        public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    }
}
