// Stand-in for Minecraft's SubmitNodeStorage: plain; records what is submitted and draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

/**
 * Ordered and unordered submits go into the same public lists, and the unordered ones are tagged
 * order 0; vertices() adds up the recorded geometry for one texture.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    public record Geometry(int order, RenderType type, List<VertexConsumer.Vertex> vertices) {}
    public record ModelSubmit(int order, EntityModel<?> model, EntityRenderState state, RenderType type, Matrix4f pose, int light, int overlay) {}
    public record NameTag(Component text, Vec3 attachment, Matrix4f pose, int light) {}

    public final List<Geometry> geometry = new ArrayList<>();
    public final List<ModelSubmit> models = new ArrayList<>();
    public final List<NameTag> nameTags = new ArrayList<>();

    /** Vertices submitted with this texture, over all orders and render types. */
    public int vertices(Identifier texture) {
        return geometry.stream().filter(g -> texture.equals(g.type().texture())).mapToInt(g -> g.vertices().size()).sum();
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return new OrderedSubmitNodeCollector() {
            public void submitCustomGeometry(PoseStack poses, RenderType type, CustomGeometryRenderer renderer) { submitGeometry(order, poses, type, renderer); }
            public <S extends EntityRenderState> void submitModel(EntityModel<? super S> model, S state, PoseStack poses, RenderType type, int light, int overlay) {
                models.add(new ModelSubmit(order, model, state, type, new Matrix4f(poses.last().pose()), light, overlay));
            }
            public void submitNameTag(PoseStack poses, Vec3 attachment, Component text, int light) { SubmitNodeStorage.this.submitNameTag(poses, attachment, text, light); }
        };
    }

    private void submitGeometry(int order, PoseStack poses, RenderType type, CustomGeometryRenderer renderer) {
        VertexConsumer buffer = new VertexConsumer();
        // The renderer runs at once into a fresh buffer; Minecraft's storage keeps the renderer
        // and calls it only when features are drawn.
        renderer.render(poses.last(), buffer);
        geometry.add(new Geometry(order, type, buffer.vertices));
    }

    @Override
    public void submitCustomGeometry(PoseStack poses, RenderType type, CustomGeometryRenderer renderer) { submitGeometry(0, poses, type, renderer); }

    @Override
    public <S extends EntityRenderState> void submitModel(EntityModel<? super S> model, S state, PoseStack poses, RenderType type, int light, int overlay) {
        order(0).submitModel(model, state, poses, type, light, overlay);
    }

    @Override
    public void submitNameTag(PoseStack poses, Vec3 attachment, Component text, int light) {
        nameTags.add(new NameTag(text, attachment, new Matrix4f(poses.last().pose()), light));
    }
}
