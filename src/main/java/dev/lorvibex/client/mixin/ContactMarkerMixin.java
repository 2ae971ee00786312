/*
 * Swaps a nearby villager's name tag for a contact marker from ClientContacts, looked up by UUID.
 * The hook runs after the base render state extraction, so it overrides whatever name tag that
 * set. Villagers with no marker keep their normal tag.
 */
package dev.lorvibex.client.mixin;

import dev.lorvibex.client.ClientContacts;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
public abstract class ContactMarkerMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void contact(Entity entity, EntityRenderState state, float partialTick, CallbackInfo ci) {
        // Only visible villagers within 64 blocks get a contact marker as their name tag.
        if (!(entity instanceof Villager) || entity.getId() < 0
                || entity.isInvisible() || state.distanceToCameraSq > 64.0D * 64.0D) {
            // The distance test uses squared distance, so 64 * 64 = 4096 matches a 64-block radius
            // without a square root.
            return;
        }
        Component marker = ClientContacts.marker(entity.getUUID());
        if (marker == null) {
            // A null marker leaves the state exactly as the base renderer built it.
            return;
        }
        state.nameTag = marker;
        // The attachment point is taken at the yaw interpolated for this partial tick, so the
        // marker sits where a name tag would.
        state.nameTagAttachment = entity.getAttachments()
                .getNullable(EntityAttachment.NAME_TAG, 0, entity.getYRot(partialTick));
    }
}
