/*
 * Invoker interface exposing three Villager methods so other code can start trading with a player,
 * refresh that player's special prices, and advance the villager's career on a given level.
 */
package dev.lorvibex.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Villager.class)
public interface VillagerAccess {
    @Invoker("startTrading")
    void lorvibex$startTrading(Player player);

    @Invoker("updateSpecialPrices")
    void lorvibex$updateSpecialPrices(Player player);

    @Invoker("increaseMerchantCareer")
    void lorvibex$advanceCareer(ServerLevel level);
}
