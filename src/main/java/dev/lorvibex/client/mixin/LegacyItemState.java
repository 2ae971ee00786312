/*
 * Exposes ItemStackRenderState's private activeLayerCount and layers array through generated
 * accessor methods.
 */
package dev.lorvibex.client.mixin;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.class)
public interface LegacyItemState {
    @Accessor("activeLayerCount")
    int lorvibex$activeLayers();

    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] lorvibex$layers();
}
