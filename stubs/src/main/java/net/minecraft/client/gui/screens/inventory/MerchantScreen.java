// Stand-in for Minecraft's MerchantScreen: plain, lists the menu's offers (costs -> result, uses left) beside the slots.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;

public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 276, 166);
        inventoryLabelX = 107;
    }

    @Override
    protected void init() {
        // Unlike the game's MerchantScreen, whose init adds the trade offer buttons, this stub
        // adds none, so offers cannot be selected or scrolled.
        super.init();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractRenderState(g, mx, my, delta);
        for (int i = 0; i < Math.min(7, menu.getOffers().size()); i++) {
            MerchantOffer offer = menu.getOffers().get(i);
            int x = leftPos + 5, y = topPos + 18 + i * 20;
            g.item(offer.getCostA(), x, y);
            g.itemDecorations(font, offer.getCostA(), x, y);
            g.item(offer.getCostB(), x + 20, y);
            g.itemDecorations(font, offer.getCostB(), x + 20, y);
            g.text(font, offer.isOutOfStock() ? "x" : "->", x + 40, y + 4, 0xFF404040, false);
            g.item(offer.getResult(), x + 60, y);
            g.itemDecorations(font, offer.getResult(), x + 60, y);
        }
    }
}
