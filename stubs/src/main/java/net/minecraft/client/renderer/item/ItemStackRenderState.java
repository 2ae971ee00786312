// Stand-in for Minecraft's ItemStackRenderState: plain, only what the mod calls and the stand-in renderers use.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Vector3fc;

public class ItemStackRenderState {
    public ItemDisplayContext displayContext;
    public final List<LayerRenderState> layers = new ArrayList<>();
    private final List<Object> modelIdentity = new ArrayList<>();
    private boolean animated;

    public void clear() {
        displayContext = null;
        layers.clear();
        modelIdentity.clear();
        animated = false;
    }

    public boolean isEmpty() { return layers.isEmpty(); }

    public void setAnimated() { animated = true; }

    public boolean isAnimated() { return animated; }

    public void appendModelIdentityElement(Object element) { modelIdentity.add(element); }

    public List<Object> getModelIdentity() { return List.copyOf(modelIdentity); }

    public LayerRenderState newLayer() {
        LayerRenderState layer = new LayerRenderState();
        layers.add(layer);
        return layer;
    }

    public void submit(PoseStack poses, SubmitNodeCollector collector, int light, int overlay, int outline) {
        for (LayerRenderState layer : layers) layer.submit(poses, collector, light, overlay, outline);
    }

    public class LayerRenderState {
        public ItemTransform transform = ItemTransform.NO_TRANSFORM;
        public final List<Vector3fc> extents = new ArrayList<>();
        private SpecialModelRenderer<Object> renderer;
        private Object argument;

        public void setItemTransform(ItemTransform transform) { this.transform = transform; }

        @SuppressWarnings("unchecked")
        public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, T argument) {
            this.renderer = (SpecialModelRenderer<Object>) renderer;
            this.argument = argument;
            extents.clear();
            renderer.getExtents(extents::add);
        }

        void submit(PoseStack poses, SubmitNodeCollector collector, int light, int overlay, int outline) {
            // A layer with no special renderer draws nothing, unlike Minecraft, which draws its
            // baked quads.
            if (renderer == null) return;
            poses.pushPose();
            transform.apply(displayContext != null && displayContext.leftHand(), poses);
            poses.translate(-0.5F, -0.5F, -0.5F);
            // Foil is always false here; Minecraft passes the layer's foil type, so stacks with a
            // glint show none in this stub.
            renderer.submit(argument, poses, collector, light, overlay, false, outline);
            poses.popPose();
        }
    }
}
