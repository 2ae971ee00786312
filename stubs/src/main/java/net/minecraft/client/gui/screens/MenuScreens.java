// Stand-in for Minecraft's MenuScreens: plain; the client side of a menu the server opened.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantMenu;
import net.neoforged.fml.ModLoader;

public class MenuScreens {
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        /** Makes the client's menu of that type and id and its screen, makes it the player's open menu and shows the screen. */
        default void fromPacket(Component title, MenuType<T> type, Minecraft mc, int containerId) {
            U screen = create(type.create(containerId, mc.player.getInventory()), mc.player.getInventory(), title);
            mc.player.containerMenu = screen.getMenu();
            mc.setScreen(screen);
        }

        U create(T menu, Inventory inventory, Component title);
    }

    /** Finds the screen for the menu type (MerchantScreen for merchant menus, else the one registered through RegisterMenuScreensEvent). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft mc, int containerId, Component title) {
        ScreenConstructor constructor = type == MenuType.MERCHANT
                ? (ScreenConstructor<MerchantMenu, MerchantScreen>) MerchantScreen::new : ModLoader.MENU_SCREENS.get(type);
        if (constructor == null) throw new IllegalStateException("No screen registered for menu type " + type);
        constructor.fromPacket(title, type, mc, containerId);
    }
}
