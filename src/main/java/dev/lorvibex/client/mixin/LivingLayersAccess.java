package dev.lorvibex.client.mixin;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the protected layer registration of living entity renderers.
 */
@Mixin(LivingEntityRenderer.class)
public interface LivingLayersAccess {
    /**
     * Returns whatever addLayer returns; the backpack layer ignores it.
     */
    @Invoker("addLayer")
    boolean lorvibex$addLayer(RenderLayer<?, ?> layer);
}
