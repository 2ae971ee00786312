/*
 * Contract for a custom item renderer: extractArgument pulls per-stack data that render then draws
 * with the given pose, buffers, light, overlay and foil flag. Unbaked forms are decoded through
 * the codec that type returns and are baked against entity models.
 */
package dev.lorvibex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public interface LegacyModel<T> {
    T extractArgument(ItemStack stack);
    void render(T argument, ItemDisplayContext display, PoseStack poses, MultiBufferSource buffers, int light, int overlay, boolean foil);
    interface Unbaked {
        MapCodec<? extends Unbaked> type();
        LegacyModel<?> bake(EntityModelSet loader);
    }
}
