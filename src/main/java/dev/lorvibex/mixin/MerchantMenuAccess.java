/*
 * Exposes the private trader field of MerchantMenu so code can find which merchant an open trade
 * menu belongs to.
 */
package dev.lorvibex.mixin;

import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MerchantMenu.class)
public interface MerchantMenuAccess {
    @Accessor("trader")
    Merchant lorvibex$trader();
}
