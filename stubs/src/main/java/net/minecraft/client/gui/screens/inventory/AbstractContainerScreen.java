// Stand-in for Minecraft's AbstractContainerScreen: plain, only what the mod calls; slot clicks go to the server menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected final Component playerInventoryTitle = Component.translatable("container.inventory");
    protected int imageWidth, imageHeight, leftPos, topPos, inventoryLabelX = 8;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    public T getMenu() { return menu; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public final void tick() { containerTick(); }

    protected void containerTick() { }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    private Slot slotAt(double mx, double my) {
        // Slots are hit only on their exact 16 px square, and inactive slots are not skipped;
        // Minecraft's hover test reaches one pixel further and checks whether the slot is active.
        for (Slot slot : menu.slots) {
            int sx = leftPos + slot.x, sy = topPos + slot.y;
            if (mx >= sx && my >= sy && mx < sx + 16 && my < sy + 16) return slot;
        }
        return null;
    }

    /** A click the widgets leave goes to the slot under the mouse: left picks up or places, right splits, shift moves. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        // Only a single click on a slot reaches the server menu; Minecraft's screen also drops a
        // carried item when clicking outside the panel, collects on double click, spreads items by
        // dragging and takes number keys.
        Slot slot = slotAt(event.x(), event.y());
        if (slot == null) return false;
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, menu.slots.indexOf(slot), event.button(), event.hasShiftDown());
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractBackground(g, mx, my, delta);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        for (Slot slot : menu.slots) {
            g.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17, topPos + slot.y + 17, 0xFFFFFFFF);
            g.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 16, topPos + slot.y + 16, 0xFF373737);
            g.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16, topPos + slot.y + 16, 0xFF8B8B8B);
        }
    }

    /** Widgets, then the slots' items, then the labels (relative to the panel), then the carried item and a slot tooltip. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractRenderState(g, mx, my, delta);
        for (Slot slot : menu.slots) {
            g.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
            g.itemDecorations(font, slot.getItem(), leftPos + slot.x, topPos + slot.y);
        }
        g.pose().pushMatrix();
        g.pose().translate(leftPos, topPos);
        extractLabels(g, mx, my);
        g.pose().popMatrix();
        g.item(menu.getCarried(), mx - 8, my - 8);
        Slot hovered = slotAt(mx, my);
        if (hovered != null && !hovered.getItem().isEmpty() && menu.getCarried().isEmpty()) g.setTooltipForNextFrame(font, hovered.getItem(), mx, my);
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        g.text(font, title, 8, 6, 0xFF404040, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, imageHeight - 94, 0xFF404040, false);
    }
}
