/*
 * Hooks SpecialModelWrapper.update for items drawn by PhoneRenderer or BackpackRenderer. For
 * phones, the wrapped applyToLayer call runs first, and then any PhoneTransforms override for the
 * display context replaces the transform it set. At the end of update, outputs from either
 * renderer are marked animated and get their transform revision appended to the model identity. As
 * a result, changing a revision changes the identity of the rendered item.
 */
package dev.lorvibex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.lorvibex.client.BackpackRenderer;
import dev.lorvibex.client.BackpackTransforms;
import dev.lorvibex.client.ClientPlatform;
import dev.lorvibex.client.PhoneRenderer;
import dev.lorvibex.client.PhoneTransforms;
import dev.lorvibex.client.PhoneTuningScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.ModelRenderProperties;
import net.minecraft.client.renderer.item.SpecialModelWrapper;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the phone's display transform overrides and marks phone and backpack item models as
 * animated, keyed by their transform revisions.
 */
@Mixin(SpecialModelWrapper.class)
public abstract class PhoneTransformMixin {
    @Shadow
    @Final
    private SpecialModelRenderer<?> specialRenderer;

    @WrapOperation(method = "update", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/item/ModelRenderProperties;applyToLayer("
                    + "Lnet/minecraft/client/renderer/item/ItemStackRenderState$LayerRenderState;"
                    + "Lnet/minecraft/world/item/ItemDisplayContext;)V"))
    private void phonePose(ModelRenderProperties properties,
            ItemStackRenderState.LayerRenderState layer, ItemDisplayContext display,
            Operation<Void> original) {
        // The original call runs first so that an override, when present, replaces its transform;
        // a null override leaves the model's own transform.
        original.call(properties, layer, display);
        if (specialRenderer instanceof PhoneRenderer) {
            var override = PhoneTransforms.override(display);
            if (override != null) {
                layer.setItemTransform(override);
            }
        }
    }

    @Inject(method = "update", at = @At("RETURN"))
    private void identity(ItemStackRenderState output, ItemStack item, ItemModelResolver resolver,
            ItemDisplayContext display, ClientLevel level, ItemOwner owner, int seedOffset,
            CallbackInfo ci) {
        if (specialRenderer instanceof PhoneRenderer) {
            output.setAnimated();
            // Two updates made under different PhoneTransforms revisions give different identities
            // for the same stack.
            output.appendModelIdentityElement(PhoneTransforms.revision());
            // While the tuning screen is open, its preview view becomes part of the GUI model identity.
            if (display == ItemDisplayContext.GUI
                    && ClientPlatform.screen(Minecraft.getInstance()) instanceof PhoneTuningScreen screen) {
                // In other display contexts, or once the tuning screen is closed, no preview
                // element is appended.
                output.appendModelIdentityElement(screen.previewView());
            }
        }
        // This check is separate from the phone check; a special renderer that matches neither
        // class leaves the output as update built it.
        if (specialRenderer instanceof BackpackRenderer) {
            output.setAnimated();
            output.appendModelIdentityElement(BackpackTransforms.revision());
        }
    }
}
