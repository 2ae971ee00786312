// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: plain, only what the mod's mixin targets.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

public class FirstPersonHandsAndItemsRenderer {
    /**
     * The arm always uses this one default skin, while the game draws the player's own skin.
     */
    private static final Identifier SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
    private final EntityRenderDispatcher entities;
    private final ItemModelResolver items;
    private final EntityModel<AvatarRenderState> armModel = new EntityModel<>();
    private final ItemStackRenderState itemState = new ItemStackRenderState();

    public FirstPersonHandsAndItemsRenderer(EntityRenderDispatcher entities, ItemModelResolver items) {
        this.entities = entities;
        this.items = items;
    }

    /** Renders both hands of the player as the first-person view does. */
    public void submit(Player player, float partialTick, PoseStack poses, SubmitNodeCollector collector) {
        PlayerRenderState state = new PlayerRenderState();
        state.avatarRenderState = (AvatarRenderState) entities.getRenderer(player).createRenderState(player, partialTick);
        FirstPersonHandsAndItemsRenderState hands = new FirstPersonHandsAndItemsRenderState();
        // Both hands get zero swing and equip progress and full-bright light here, while the game
        // takes these from the attack swing, the equip animation and the light at the camera.
        submitArmWithItem(state, hands, state.avatarRenderState.bodyRot, state.avatarRenderState.xRot, InteractionHand.MAIN_HAND, 0,
                player.getMainHandItem(), 0, poses, collector, 0xF000F0);
        submitArmWithItem(state, hands, state.avatarRenderState.bodyRot, state.avatarRenderState.xRot, InteractionHand.OFF_HAND, 0,
                player.getOffhandItem(), 0, poses, collector, 0xF000F0);
    }

    public void submitArmWithItem(PlayerRenderState player, FirstPersonHandsAndItemsRenderState state, float yaw, float pitch,
            InteractionHand hand, float swing, ItemStack item, float equip, PoseStack poses, SubmitNodeCollector collector, int light) {
        boolean main = hand == InteractionHand.MAIN_HAND;
        HumanoidArm arm = main ? player.avatarRenderState.mainArm : player.avatarRenderState.mainArm.getOpposite();
        poses.pushPose();
        if (item.isEmpty()) {
            if (main && !player.avatarRenderState.isInvisible) renderPlayerArm(poses, collector, light, equip, swing, arm, player);
        } else {
            boolean right = arm == HumanoidArm.RIGHT;
            // A held item only shifts down with equip progress, and the swing argument is ignored,
            // while the game also moves and turns held items with the attack swing.
            poses.translate((right ? 1 : -1) * 0.56F, -0.52F - equip * 0.6F, -0.72F);
            items.updateForTopItem(itemState, item, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    null, null, 0);
            itemState.submit(poses, collector, light, LivingEntityRenderer.getOverlayCoords(player.avatarRenderState, 0), 0);
        }
        poses.popPose();
    }

    private void renderPlayerArm(PoseStack poses, SubmitNodeCollector collector, int light, float equip, float attack, HumanoidArm arm,
            PlayerRenderState player) {
        float side = arm == HumanoidArm.RIGHT ? 1 : -1;
        poses.pushPose();
        poses.translate(side * 0.64F, -0.6F - equip * 0.6F, -0.72F);
        poses.mulPose(new Matrix4f().rotationY(side * (float) Math.toRadians(45 - attack * 20)));
        collector.submitModel(armModel, player.avatarRenderState, poses, RenderTypes.entityCutout(SKIN), light,
                LivingEntityRenderer.getOverlayCoords(player.avatarRenderState, 0));
        poses.popPose();
    }
}
