// Stand-in for Minecraft's LocalPlayer: plain; the client's copy of the server player, mirrored from it each
// client tick (what a real client would learn from packets). Its own edits stay local until the next mirror.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends Player {
    public final ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getName().getString());
        this.serverPlayer = serverPlayer;
        mirror();
    }

    @Override
    public boolean isAlive() { return serverPlayer.isAlive(); }

    /** Copies the server player's position, inventory (changed stacks only) and the matching open menu's contents. */
    public void mirror() {
        snapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        setMainArm(serverPlayer.getMainArm());
        Inventory mine = getInventory(), theirs = serverPlayer.getInventory();
        mine.setSelectedSlot(theirs.getSelectedSlot());
        for (int i = 0; i < theirs.getContainerSize(); i++)
            if (!ItemStack.matches(mine.getItem(i), theirs.getItem(i))) mine.setItem(i, theirs.getItem(i).copy());
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (containerMenu != inventoryMenu && containerMenu.containerId == menu.containerId) {
            for (int i = 0; i < Math.min(containerMenu.slots.size(), menu.slots.size()); i++)
                if (!ItemStack.matches(containerMenu.slots.get(i).getItem(), menu.slots.get(i).getItem()))
                    containerMenu.slots.get(i).set(menu.slots.get(i).getItem().copy());
            if (!ItemStack.matches(containerMenu.getCarried(), menu.getCarried())) containerMenu.setCarried(menu.getCarried().copy());
            for (int i = 0; i < menu.getDataSlotCount(); i++) containerMenu.setData(i, menu.getData(i));
        }
    }

    /** The player's own close: the server menu closes (without telling the client back), then the client side. */
    @Override
    public void closeContainer() {
        if (serverPlayer.containerMenu.containerId == containerMenu.containerId) serverPlayer.doCloseContainer();
        clientSideCloseContainer();
    }

    /** The client side of a close: back to the inventory menu, no screen. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
