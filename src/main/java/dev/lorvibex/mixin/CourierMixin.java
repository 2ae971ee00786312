/*
 * Turns villagers carrying the courier tag into passive delivery points: their server-side AI step
 * is skipped entirely, and right-clicking one hands the player to DeliveryService instead of
 * opening trades. For untagged villagers, clicking while holding a BackpackItem routes the click
 * through the backpack's own entity interaction instead of vanilla trading.
 */
package dev.lorvibex.mixin;

import dev.lorvibex.delivery.BackpackItem;
import dev.lorvibex.delivery.DeliveryService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Villager.class)
public abstract class CourierMixin {
    @Inject(method = "customServerAiStep", at = @At("HEAD"), cancellable = true)
    private void courierBrain(ServerLevel level, CallbackInfo ci) {
        if (((Villager) (Object) this).entityTags().contains(DeliveryService.COURIER_TAG)) {
            // Cancelling at HEAD skips the whole AI step, so a courier runs none of its
            // server-side behaviour.
            ci.cancel();
        }
    }

    @Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true)
    private void courierInteract(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> ci) {
        Villager villager = (Villager) (Object) this;
        if (villager.entityTags().contains(DeliveryService.COURIER_TAG)) {
            // On the client side SUCCESS is still returned below so the click is consumed, but
            // receive only runs for server players.
            if (player instanceof ServerPlayer serverPlayer) {
                DeliveryService.receive(serverPlayer, villager);
            }
            ci.setReturnValue(InteractionResult.SUCCESS);
        } else if (player.getItemInHand(hand).getItem() instanceof BackpackItem item) {
            // The item's result replaces mobInteract outright, so an untagged villager clicked
            // with a backpack in hand never reaches its vanilla trade screen.
            ci.setReturnValue(item.interactLivingEntity(player.getItemInHand(hand), player, villager, hand));
        }
    }
}
