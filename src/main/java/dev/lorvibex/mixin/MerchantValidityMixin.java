/*
 * Keeps a villager's trade menu valid for server players whom TradingService accepts as remote
 * traders, overriding vanilla's stillValid result in that case.
 */
package dev.lorvibex.mixin;

import dev.lorvibex.trade.TradingService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractVillager.class)
public abstract class MerchantValidityMixin {
    @Inject(method = "stillValid", at = @At("HEAD"), cancellable = true)
    private void remoteValid(Player player, CallbackInfoReturnable<Boolean> cir) {
        // Only ever forces true; when any condition fails vanilla's own check still decides, so
        // this can extend validity but never revoke it.
        if ((Object) this instanceof Villager villager && player instanceof ServerPlayer serverPlayer
                && TradingService.remoteValid(villager, serverPlayer)) {
            cir.setReturnValue(true);
        }
    }
}
