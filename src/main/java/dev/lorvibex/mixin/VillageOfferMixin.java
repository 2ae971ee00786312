/*
 * Attaches per-offer village benefits, a discount and a supply factor, to MerchantOffer and
 * applies them wherever the offer reports its price or stock. The discount only affects offers
 * whose first cost is emeralds, and the supply factor scales maxUses through VillageGrowth. Scaled
 * stock replaces both getMaxUses and the internal reads of maxUses in the out-of-stock and demand
 * methods, so all of them agree on one limit. Benefits are carried over by copy and
 * lorvibex$copyBenefits.
 */
package dev.lorvibex.mixin;

import dev.lorvibex.village.VillageGrowth;
import dev.lorvibex.village.VillageOffer;

import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MerchantOffer.class)
public abstract class VillageOfferMixin implements VillageOffer {
    @Shadow private int maxUses;
    @Shadow private int specialPriceDiff;
    @Shadow private int demand;
    @Shadow private float priceMultiplier;
    @Shadow private ItemCost baseCostA;

    @Unique private double lorvibex$discount;
    /**
     * These defaults hold until lorvibex$benefits is called.
     */
    @Unique private double lorvibex$supply = 1;

    @Override
    public void lorvibex$benefits(double discount, double supply) {
        lorvibex$discount = discount;
        lorvibex$supply = supply;
    }

    @Override
    public void lorvibex$copyBenefits(VillageOffer target) {
        target.lorvibex$benefits(lorvibex$discount, lorvibex$supply);
    }

    @Unique
    private int lorvibex$stock() {
        // A maxUses below 1 is returned unchanged, so zero or negative limits bypass supply
        // scaling.
        return maxUses < 1 ? maxUses : VillageGrowth.stock(maxUses, lorvibex$supply);
    }

    @Unique
    private int lorvibex$price(int vanilla) {
        // Non-emerald first costs keep the vanilla count untouched.
        return baseCostA.itemStack().is(Items.EMERALD) ? VillageGrowth.price(vanilla, lorvibex$discount) : vanilla;
    }

    @Inject(method = "getModifiedCostCount", at = @At("RETURN"), cancellable = true)
    private void price(ItemCost cost, CallbackInfoReturnable<Integer> ci) {
        // Discounts the count vanilla already adjusted for demand and special price.
        ci.setReturnValue(lorvibex$price(ci.getReturnValue()));
    }

    @Inject(method = "getMaxUses", at = @At("RETURN"), cancellable = true)
    private void stock(CallbackInfoReturnable<Integer> ci) {
        ci.setReturnValue(lorvibex$stock());
    }

    /**
     * Replaces each GETFIELD of maxUses in these three methods, so they compare uses against the
     * scaled stock rather than the raw field.
     */
    @Redirect(
            method = {"isOutOfStock", "setToOutOfStock", "updateDemand"},
            at = @At(value = "FIELD", target = "Lnet/minecraft/world/item/trading/MerchantOffer;maxUses:I", opcode = Opcodes.GETFIELD))
    private int effectiveStock(MerchantOffer offer) {
        return lorvibex$stock();
    }

    @Inject(method = "getSpecialPriceDiff", at = @At("RETURN"), cancellable = true)
    private void quotedPrice(CallbackInfoReturnable<Integer> ci) {
        // With no discount or a non-emerald cost, the vanilla diff is kept.
        if (lorvibex$discount == 0 || !baseCostA.itemStack().is(Items.EMERALD)) return;
        // Recomputes the demand-adjusted base: count 10, demand 2, multiplier 0.05 gives
        // floor(1.0) = 1, so base 11; a negative product is clamped to 0.
        int base = baseCostA.count() + Math.max(0, (int) Math.floor(baseCostA.count() * demand * priceMultiplier));
        // Adds the special diff and clamps to 1..max stack size, e.g. base 11 with diff -3 gives
        // 8.
        int vanilla = Math.clamp(base + specialPriceDiff, 1, baseCostA.itemStack().getMaxStackSize());
        // Reports the diff that, added to base, yields the discounted price, so the quoted price
        // matches the discounted cost.
        ci.setReturnValue(lorvibex$price(vanilla) - base);
    }

    @Inject(method = "copy", at = @At("RETURN"))
    private void copy(CallbackInfoReturnable<MerchantOffer> ci) {
        ((VillageOffer) ci.getReturnValue()).lorvibex$benefits(lorvibex$discount, lorvibex$supply);
    }
}
