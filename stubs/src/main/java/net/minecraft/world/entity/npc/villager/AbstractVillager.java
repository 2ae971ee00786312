// Stand-in for Minecraft's AbstractVillager: plain, only what the mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob implements Merchant {
    /** How far (in blocks) a trading player may stand from the merchant. */
    public static final float TRADE_RANGE = 7.0F;
    private Player tradingPlayer;
    protected MerchantOffers offers;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    @Override public Player getTradingPlayer() { return tradingPlayer; }
    @Override public void setTradingPlayer(Player player) { tradingPlayer = player; }
    public boolean isTrading() { return tradingPlayer != null; }

    /** The offers are made by updateTrades the first time they are asked for on the server. */
    @Override public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            if (level() instanceof ServerLevel level) updateTrades(level);
        }
        return offers;
    }

    @Override public void overrideOffers(MerchantOffers offers) { }

    @Override public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        rewardTradeXp(offer);
    }

    /** Only the client's copy of a merchant takes its xp from outside; a live one earns it by trading. */
    @Override public void overrideXp(int xp) { }
    @Override public int getVillagerXp() { return 0; }
    @Override public boolean isClientSide() { return level().isClientSide(); }

    @Override public boolean stillValid(Player player) {
        return tradingPlayer == player && isAlive() && player.distanceTo(this) <= TRADE_RANGE;
    }

    @Override public void die(DamageSource source) {
        super.die(source);
        setTradingPlayer(null);
    }

    protected abstract void rewardTradeXp(MerchantOffer offer);

    protected abstract void updateTrades(ServerLevel level);
}
