/*
 * After a wandering trader rolls its trades, gives it a one-in-four chance to also sell one
 * randomly chosen phone carrying empty phone data.
 */
package dev.lorvibex.mixin;

import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.phone.PhoneStorage;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WanderingTrader.class)
public abstract class WanderingTraderMixin {
    @Inject(method = "updateTrades", at = @At("TAIL"))
    private void sellPhone(ServerLevel level, CallbackInfo ci) {
        WanderingTrader trader = (WanderingTrader) (Object) this;
        // nextInt(4) returns 0 for one of four values, so the phone is added on a quarter of
        // calls.
        if (trader.getRandom().nextInt(4) != 0) return;
        // Copying the registry values into an array lets one be picked uniformly by index.
        PhoneItem[] phones = LorviBex.PHONES.values().toArray(new PhoneItem[0]);
        ItemStack phone = new ItemStack(phones[trader.getRandom().nextInt(phones.length)]);
        // Writes empty data so the sold phone starts blank.
        PhoneStorage.write(phone, PhoneData.empty());
        // Costs 24 emeralds, sells once, gives no xp, and a zero price multiplier keeps demand
        // from raising the price.
        trader.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 24), phone, 1, 0, 0));
    }
}
