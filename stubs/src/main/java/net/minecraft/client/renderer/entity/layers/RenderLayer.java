// Stand-in for Minecraft's RenderLayer: plain, only what the mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    /**
     * Protected here; Minecraft keeps it private behind getParentModel.
     */
    protected final RenderLayerParent<S, M> renderer;

    public RenderLayer(RenderLayerParent<S, M> renderer) { this.renderer = renderer; }

    public abstract void submit(PoseStack poses, SubmitNodeCollector collector, int light, S state, float yRot, float xRot);
}
