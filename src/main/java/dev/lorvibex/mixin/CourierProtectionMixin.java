/*
 * Makes courier-tagged living entities immune to server-side damage and stops them being seen as
 * enemies; both checks run at method entry and leave untagged entities to vanilla.
 */
package dev.lorvibex.mixin;

import dev.lorvibex.delivery.DeliveryService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class CourierProtectionMixin {
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void protect(ServerLevel level, DamageSource source, float damage, CallbackInfoReturnable<Boolean> ci) {
        if (((LivingEntity) (Object) this).entityTags().contains(DeliveryService.COURIER_TAG)) {
            // Returning false at HEAD means none of hurtServer runs, so the hit is reported as not
            // applied.
            ci.setReturnValue(false);
        }
    }

    @Inject(method = "canBeSeenAsEnemy", at = @At("HEAD"), cancellable = true)
    private void untargetable(CallbackInfoReturnable<Boolean> ci) {
        if (((LivingEntity) (Object) this).entityTags().contains(DeliveryService.COURIER_TAG)) {
            // False here tells any caller of canBeSeenAsEnemy to treat the courier as not an
            // enemy.
            ci.setReturnValue(false);
        }
    }
}
