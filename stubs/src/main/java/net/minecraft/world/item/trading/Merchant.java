// Stand-in for Minecraft's Merchant: plain, only what the mod calls.
package net.minecraft.world.item.trading;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;

public interface Merchant {
    void setTradingPlayer(Player player);
    Player getTradingPlayer();
    MerchantOffers getOffers();
    void overrideOffers(MerchantOffers offers);
    void notifyTrade(MerchantOffer offer);
    int getVillagerXp();
    void overrideXp(int xp);
    boolean isClientSide();
    boolean stillValid(Player player);

    /** Opens a merchant menu on this merchant for the player and hands it the offers. */
    default void openTradingScreen(Player player, Component name, int level) {
        OptionalInt id = player.openMenu(new SimpleMenuProvider((i, inventory, p) -> new MerchantMenu(i, inventory, this), name));
        if (id.isPresent() && !getOffers().isEmpty()) player.sendMerchantOffers(id.getAsInt(), getOffers(), level, getVillagerXp());
    }
}
