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
        U create(T menu, Inventory inventory, Component title);
    }

    /**
     * Makes the client's menu of that type and id and its screen (the one registered through RegisterMenuScreensEvent,
     * MerchantScreen for merchant menus), makes it the player's open menu and shows the screen.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void create(MenuType<?> type, Minecraft mc, int containerId, Component title) {
        ScreenConstructor constructor = type == MenuType.MERCHANT
                ? (ScreenConstructor<MerchantMenu, MerchantScreen>) MerchantScreen::new : ModLoader.MENU_SCREENS.get(type);
        if (constructor == null) throw new IllegalStateException("No screen registered for menu type " + type);
        Screen screen = constructor.create(type.create(containerId, mc.player.getInventory()), mc.player.getInventory(), title);
        mc.player.containerMenu = ((MenuAccess<?>) screen).getMenu();
        mc.setScreen(screen);
    }
}
