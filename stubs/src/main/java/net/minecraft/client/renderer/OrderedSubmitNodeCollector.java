// Stand-in for Minecraft's OrderedSubmitNodeCollector: plain, only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * This collector has only three submit methods; Minecraft's also has shadow, text, block and item
 * submits.
 */
public interface OrderedSubmitNodeCollector {
    void submitCustomGeometry(PoseStack poses, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer);

    <S extends EntityRenderState> void submitModel(EntityModel<? super S> model, S state, PoseStack poses, RenderType type, int light, int overlay);

    void submitNameTag(PoseStack poses, Vec3 attachment, Component text, int light);
}
