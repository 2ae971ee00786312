// Stand-in for Minecraft's EntityRenderer: plain, only what the mod calls and its mixins target.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Stand-in entities carry no custom names, so the name tag starts empty; the camera is the client player. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.isInvisible = entity.isInvisible();
        Entity camera = Minecraft.getInstance().player;
        state.distanceToCameraSq = camera == null ? 0 : entity.distanceToSqr(camera);
        state.nameTag = null;
        state.nameTagAttachment = null;
    }

    public void submit(S state, PoseStack poses, SubmitNodeCollector collector) {
        if (state.nameTag != null && state.nameTagAttachment != null)
            collector.submitNameTag(poses, state.nameTagAttachment, state.nameTag, state.lightCoords);
    }
}
