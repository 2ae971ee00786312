// Stand-in for Minecraft's AvatarRenderer: plain; players as a model plus the items in their hands.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Matrix4f;

public class AvatarRenderer extends LivingEntityRenderer<Player, AvatarRenderState, EntityModel<AvatarRenderState>> {
    private final ItemModelResolver items;

    public AvatarRenderer(EntityRendererProvider.Context context) {
        // Every player gets one fixed texture and a bare EntityModel, unlike Minecraft, which uses
        // each player's skin and a player model.
        super(context, new EntityModel<>(), Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png"));
        items = context.getItemModelResolver();
        // This one layer replaces Minecraft's item-in-hand layer; items sit at a fixed point, so
        // arm swing and the yRot and xRot arguments change nothing.
        addLayer(new RenderLayer<>(this) {
            @Override
            public void submit(PoseStack poses, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
                hand(poses, collector, light, state, state.rightHandItemState, -1);
                hand(poses, collector, light, state, state.leftHandItemState, 1);
            }
        });
    }

    /** The item hangs below the hand at the end of the arm (x = side * 6/16, y = 22/16 in model space). */
    private static void hand(PoseStack poses, SubmitNodeCollector collector, int light, AvatarRenderState state, ItemStackRenderState item, int side) {
        if (item.isEmpty()) return;
        poses.pushPose();
        poses.translate(side * 6 / 16F, 22 / 16F, -2 / 16F);
        poses.mulPose(new Matrix4f().rotationX((float) Math.toRadians(-90)).rotateY((float) Math.PI));
        item.submit(poses, collector, light, getOverlayCoords(state, 0), 0);
        poses.popPose();
    }

    @Override
    public AvatarRenderState createRenderState() { return new AvatarRenderState(); }

    @Override
    public void extractRenderState(Player entity, AvatarRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.mainArm = entity.getMainArm();
        boolean right = state.mainArm == HumanoidArm.RIGHT;
        items.updateForTopItem(state.rightHandItemState, right ? entity.getMainHandItem() : entity.getOffhandItem(),
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, null, null, entity.getId());
        items.updateForTopItem(state.leftHandItemState, right ? entity.getOffhandItem() : entity.getMainHandItem(),
                ItemDisplayContext.THIRD_PERSON_LEFT_HAND, null, null, entity.getId());
    }
}
