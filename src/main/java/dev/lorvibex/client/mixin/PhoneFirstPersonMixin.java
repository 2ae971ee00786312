/*
 * Adjusts the first-person arm-and-item draw for a held PhoneItem when the player is visible and
 * not scoping. At the start of submitArmWithItem it may push a lift transform, then draws the
 * player's arm offset beside the phone. At the method's return it pops that lift. The
 * lorvibex$lifted flag carries from the HEAD hook to the RETURN hook whether a pose was pushed, so
 * each call pops exactly what it pushed.
 */
package dev.lorvibex.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.lorvibex.client.PhoneDisplay;
import dev.lorvibex.phone.PhoneItem;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * First-person phone grip: draws the player's arm next to a held phone and lifts the pose
 * towards the camera while the phone is raised.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class PhoneFirstPersonMixin {
    @Unique
    private boolean lorvibex$lifted;

    @Shadow
    private void renderPlayerArm(PoseStack poses, SubmitNodeCollector collector, int light, float equip,
            float attack, HumanoidArm arm, PlayerRenderState player) {
        // The body never runs; Mixin binds this shadow to the target's own renderPlayerArm.
        throw new AssertionError();
    }

    @Inject(method = "submitArmWithItem", at = @At("HEAD"))
    private void holdPhone(PlayerRenderState player, FirstPersonHandsAndItemsRenderState state, float yaw,
            float pitch, InteractionHand hand, float swing, ItemStack item, float equip,
            PoseStack poses, SubmitNodeCollector collector, int light, CallbackInfo ci) {
        // Resetting first means a call that returns early never pops a pose pushed by an earlier
        // call.
        lorvibex$lifted = false;
        if (!(item.getItem() instanceof PhoneItem) || state.isScoping
                || player.avatarRenderState == null || player.avatarRenderState.isInvisible) {
            return;
        }
        var arm = hand == InteractionHand.MAIN_HAND
                ? player.avatarRenderState.mainArm
                : player.avatarRenderState.mainArm.getOpposite();
        // Smoothstep the lift progress so the hand eases in and out.
        float t = PhoneDisplay.lift(item);
        // Worked smoothstep values: t = 0.5 stays 0.5 (0.25 * 2), and t = 0.25 becomes 0.0625 *
        // 2.5 = 0.15625, so small lifts move more slowly.
        t = t * t * (3.0F - 2.0F * t);
        if (t > 0.0F) {
            // Left pushed until restorePhonePose, so the item is drawn lifted as well.
            poses.pushPose();
            // At full lift (t = 1) the pose shifts 0.28 along x, mirrored by arm, 0.15 along y and
            // 0.12 along z. All three scale linearly with t.
            poses.translate((arm == HumanoidArm.RIGHT ? -0.28F : 0.28F) * t, 0.15F * t, 0.12F * t);
            lorvibex$lifted = true;
        }
        // The arm offset has its own push and pop, so it moves only the arm. The lift pushed above
        // stays in place for the item that the original method draws next. The swing value is
        // passed as the arm's attack progress.
        poses.pushPose();
        poses.translate(arm == HumanoidArm.RIGHT ? -0.18F : 0.18F, 0.2F, 0.0F);
        renderPlayerArm(poses, collector, light, equip, swing, arm, player);
        poses.popPose();
    }

    @Inject(method = "submitArmWithItem", at = @At("RETURN"))
    private void restorePhonePose(PlayerRenderState player, FirstPersonHandsAndItemsRenderState state,
            float yaw, float pitch, InteractionHand hand, float swing, ItemStack item, float equip,
            PoseStack poses, SubmitNodeCollector collector, int light, CallbackInfo ci) {
        if (lorvibex$lifted) {
            poses.popPose();
            lorvibex$lifted = false;
        }
    }
}
