// Stand-in for Minecraft's WanderingTrader: plain, only what the mod calls.
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    @Override protected void rewardTradeXp(MerchantOffer offer) { }

    /** A wandering trader sells paper and a name tag for emeralds. */
    @Override protected void updateTrades(ServerLevel level) {
        getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), new ItemStack(Items.PAPER, 3), 8, 1, 0.05F));
        getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 5), new ItemStack(Items.NAME_TAG), 4, 1, 0.05F));
    }
}
