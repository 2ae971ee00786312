/*
 * Draws backpacks on villagers in two steps. While the renderer fills a villager's render state,
 * the color of a BackpackItem in the chest slot is copied onto that state. A render layer added
 * when the renderer is built reads that color back and draws the backpack. The extraction hook
 * runs for each render state it fills, so the layer sees the current equipment. Writing null when
 * the chest item is not a backpack stops a state from keeping a color from an earlier extraction.
 */
package dev.lorvibex.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.lorvibex.client.BackpackRenderer;
import dev.lorvibex.client.BackpackState;
import dev.lorvibex.delivery.BackpackItem;

import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VillagerRenderer.class)
public abstract class BackpackVillagerMixin {
    // Adds a layer that draws the backpack from the render state of adult, visible villagers.
    @Inject(method = "<init>", at = @At("TAIL"))
    private void backpackLayer(EntityRendererProvider.Context context, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not declared as a
        // VillagerRenderer; at runtime this is the renderer, which the anonymous layer takes as
        // its parent.
        var self = (VillagerRenderer) (Object) this;
        ((LivingLayersAccess) self)
                .lorvibex$addLayer(new RenderLayer<VillagerRenderState, VillagerModel>(self) {
            @Override
            public void submit(PoseStack poses, SubmitNodeCollector collector, int light,
                    VillagerRenderState state, float yaw, float pitch) {
                var color = ((BackpackState) state).lorvibex$backpack();
                if (color != null && !state.isInvisible && !state.isBaby) {
                    // Overlay coordinates are derived from the villager's own render state with a
                    // zero overlay amount, so the backpack shares the villager's overlay.
                    BackpackRenderer.onVillager(color, poses, collector, light,
                            LivingEntityRenderer.getOverlayCoords(state, 0.0F));
                }
            }
        });
    }

    /**
     * Injecting at TAIL lets the base extraction finish first, and the backpack color is then
     * written onto the same state that submit later receives.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/npc/villager/Villager;"
                    + "Lnet/minecraft/client/renderer/entity/state/VillagerRenderState;F)V",
            at = @At("TAIL"))
    private void backpack(Villager entity, VillagerRenderState state, float partialTick,
            CallbackInfo ci) {
        ((BackpackState) state).lorvibex$backpack(
                entity.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof BackpackItem item
                        ? item.color() : null);
    }
}
