// Stand-in for Minecraft's EntityRendererProvider: plain, only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.item.ItemModelResolver;

public interface EntityRendererProvider {
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemModelResolver itemModelResolver;

        public Context(EntityRenderDispatcher entityRenderDispatcher, ItemModelResolver itemModelResolver) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.itemModelResolver = itemModelResolver;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

        public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    }
}
