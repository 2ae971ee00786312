// Stand-in for Minecraft's MultiPlayerGameMode: plain; a menu button or slot click goes straight to the
// server player's open menu when its id matches (singleplayer, one thread).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    private AbstractContainerMenu serverMenu(int containerId) {
        if (minecraft.player == null) return null;
        AbstractContainerMenu menu = minecraft.player.serverPlayer.containerMenu;
        return menu.containerId == containerId && menu.stillValid(minecraft.player.serverPlayer) ? menu : null;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = serverMenu(containerId);
        if (menu != null && menu.clickMenuButton(minecraft.player.serverPlayer, buttonId)) menu.broadcastChanges();
    }

    /** button 0 left, 1 right; shift moves the slot's stack with the menu's quickMoveStack. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, boolean shift) {
        AbstractContainerMenu menu = serverMenu(containerId);
        if (menu == null) return;
        ServerPlayer player = minecraft.player.serverPlayer;
        menu.clicked(slotId, button, shift ? net.minecraft.world.inventory.ClickType.QUICK_MOVE : net.minecraft.world.inventory.ClickType.PICKUP, player);
        menu.broadcastChanges();
    }
}
