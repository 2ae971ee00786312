/*
 * Hooks villager lifecycle into the trading and village systems. Around startTrading,
 * TradingService prepares the trade before vanilla opens it and is told afterwards that it opened.
 * On the server each tick reports the villager to the VillagerIndex, and once every 20 game ticks
 * VillageEconomy applies the server's VillageLedger to it. On death the index and the ledger are
 * both notified, the ledger by UUID.
 */
package dev.lorvibex.mixin;

import dev.lorvibex.trade.TradingService;
import dev.lorvibex.trade.VillagerIndex;
import dev.lorvibex.village.VillageEconomy;
import dev.lorvibex.village.VillageLedger;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Villager.class)
public abstract class VillagerMixin {
    @Inject(method = "startTrading", at = @At("HEAD"))
    private void prepare(Player player, CallbackInfo ci) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Runs before the vanilla body, so whatever is prepared is in place when vanilla opens
            // the trade.
            TradingService.prepareTrade((Villager) (Object) this, serverPlayer);
        }
    }

    @Inject(method = "startTrading", at = @At("TAIL"))
    private void opened(Player player, CallbackInfo ci) {
        if (player instanceof ServerPlayer serverPlayer) {
            TradingService.directOpened((Villager) (Object) this, serverPlayer);
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void track(CallbackInfo ci) {
        Villager villager = (Villager) (Object) this;
        if (villager.level() instanceof ServerLevel serverLevel) {
            // Game time modulo 20 is zero at ticks 0, 20, 40 and so on, so every villager is
            // updated on the same shared ticks.
            if (serverLevel.getGameTime() % 20 == 0) {
                VillageEconomy.apply(villager, VillageLedger.get(serverLevel.getServer()));
            }
            // Tracking runs on every server tick, not only the throttled ones.
            VillagerIndex.get(serverLevel.getServer()).track(villager);
        }
    }

    @Inject(method = "die", at = @At("HEAD"))
    private void died(DamageSource source, CallbackInfo ci) {
        Villager villager = (Villager) (Object) this;
        if (villager.level() instanceof ServerLevel serverLevel) {
            // At HEAD, so both are notified before vanilla's death handling runs.
            VillagerIndex.get(serverLevel.getServer()).died(villager);
            VillageLedger.get(serverLevel.getServer()).died(villager.getUUID());
        }
    }
}
