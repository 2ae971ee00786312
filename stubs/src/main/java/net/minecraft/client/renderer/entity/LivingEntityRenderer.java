// Stand-in for Minecraft's LivingEntityRenderer: plain, only what the mod calls and its mixins target.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Matrix4f;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected final M model;
    private final Identifier texture;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, Identifier texture) {
        super(context);
        this.model = model;
        this.texture = texture;
    }

    @Override
    public M getModel() { return model; }

    protected final boolean addLayer(RenderLayer<S, M> layer) { return layers.add(layer); }

    /** The stand-in has no hurt flash: U is the white overlay progress, V the plain row (10). */
    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        return (int) (whiteOverlayProgress * 15) | 10 << 16;
    }

    /** The body turns with the entity's yaw; the head looks straight ahead of it. */
    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.getYRot(partialTick);
        state.yRot = 0;
        state.xRot = entity.getXRot();
        state.isBaby = entity.isBaby();
    }

    /** Model space as in the game: turned by the body, flipped so +Y is down, feet at y 1.501. */
    @Override
    public void submit(S state, PoseStack poses, SubmitNodeCollector collector) {
        poses.pushPose();
        if (state.isBaby) poses.scale(0.5F, 0.5F, 0.5F);
        poses.mulPose(new Matrix4f().rotationY((float) Math.toRadians(180 - state.bodyRot)));
        poses.scale(-1, -1, 1);
        poses.translate(0, -1.501F, 0);
        int overlay = getOverlayCoords(state, 0);
        if (!state.isInvisible) collector.submitModel(model, state, poses, RenderTypes.entityCutout(texture), state.lightCoords, overlay);
        for (RenderLayer<S, M> layer : layers) layer.submit(poses, collector, state.lightCoords, state, state.yRot, state.xRot);
        poses.popPose();
        super.submit(state, poses, collector);
    }
}
