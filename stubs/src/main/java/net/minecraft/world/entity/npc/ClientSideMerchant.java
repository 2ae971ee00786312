// Stand-in for Minecraft's ClientSideMerchant: plain, only what the mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** The client's copy of the merchant behind an open trade menu: offers and xp as the server sent them. */
public final class ClientSideMerchant implements Merchant {
    private final Player source;
    private MerchantOffers offers = new MerchantOffers();
    private int xp;

    public ClientSideMerchant(Player source) {
        this.source = source;
    }

    @Override public Player getTradingPlayer() { return source; }
    @Override public void setTradingPlayer(Player player) { }
    @Override public MerchantOffers getOffers() { return offers; }
    @Override public void overrideOffers(MerchantOffers offers) { this.offers = offers; }
    @Override public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); }
    @Override public int getVillagerXp() { return xp; }
    @Override public void overrideXp(int xp) { this.xp = xp; }
    @Override public boolean isClientSide() { return true; }
    @Override public boolean stillValid(Player player) { return player == source; }
}
