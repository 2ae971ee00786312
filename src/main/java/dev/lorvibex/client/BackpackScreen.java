/*
 * Shows the backpack container as a paged screen. init adds previous and next buttons that send
 * button ids 0 and 1 through handleInventoryButtonClick, and containerTick enables them from the
 * menu's page count. The background paints a panel with specks and stitching, a header, a left
 * column and slot frames. The labels show the title, an enlarged backpack item in the delivery
 * colour, remaining stacks, a wrapped hint and the page number. The colour comes from
 * ClientDelivery.view, or blue when there is none.
 */
package dev.lorvibex.client;

import dev.lorvibex.delivery.BackpackMenu;
import dev.lorvibex.fabric.LorviBex;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class BackpackScreen extends AbstractContainerScreen<BackpackMenu> {
    private static final int PAPER = 0xFFE6D8BF;
    private static final int MUTED = 0xFFAD9C81;
    private static final int RED = 0xFF9D302B;
    private Button previous;
    private Button next;

    public BackpackScreen(BackpackMenu menu, Inventory inventory, Component title) {
        // The image is 300 by 236; the base class positions it through leftPos and topPos.
        super(menu, inventory, title, 300, 236);
    }
    private Component tr(String key) { return Component.translatable("lorvibex.receipt." + key); }
    @Override protected void init() {
        super.init();
        // The buttons do not change the page here; the number drawn always comes from menu.page().
        previous = addRenderableWidget(new BagButton(leftPos + 122, topPos + 108, 24, 16, Component.literal("‹"), b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0)));
        next = addRenderableWidget(new BagButton(leftPos + 260, topPos + 108, 24, 16, Component.literal("›"), b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1)));
    }
    /**
     * Previous is off on the first page and next on the last; e.g. index 1 of 3 pages enables
     * both, and zero pages disables next.
     */
    @Override protected void containerTick() { super.containerTick(); previous.active = menu.page() > 0; next.active = menu.page() + 1 < menu.pages(); }
    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // A translucent full-screen dim is drawn first, then a 3-pixel dark frame, then the panel.
        g.fill(0, 0, width, height, 0xB0090807);
        int x = leftPos, y = topPos, w = imageWidth, h = imageHeight;
        g.fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xFF0A0908);
        g.fill(x, y, x + w, y + h, 0xFF26201A);
        // Scattered texture specks at fixed pseudo-random positions
        for (int i = 0; i < 70; i++) {
            // floorMod with w - 8 and h - 8, plus 4, keeps specks inside a 4-pixel margin; e.g. i
            // = 10 gives 537 mod 292 + 4 = 249 across and 389 mod 228 + 4 = 165 down, with widths
            // of 2 to 6 pixels from i % 5.
            int sx = x + Math.floorMod(i * 53 + 7, w - 8) + 4;
            int sy = y + Math.floorMod(i * 37 + 19, h - 8) + 4;
            g.fill(sx, sy, sx + 2 + i % 5, sy + 1, 0xFF30281F);
        }
        // Dashes 3 pixels long every 7 pixels run along the top and bottom edges, and the next
        // loop does the sides.
        for (int i = 8; i < w - 8; i += 7) {
            g.fill(x + i, y + 4, x + i + 3, y + 5, 0xFF65523B);
            g.fill(x + i, y + h - 5, x + i + 3, y + h - 4, 0xFF65523B);
        }
        for (int i = 10; i < h - 10; i += 7) {
            g.fill(x + 4, y + i, x + 5, y + i + 3, 0xFF65523B);
            g.fill(x + w - 5, y + i, x + w - 4, y + i + 3, 0xFF65523B);
        }
        // A dark header band has a red rule under it, then comes the left item column and a thin
        // divider at x 111.
        g.fill(x + 10, y + 10, x + w - 10, y + 34, 0xFF11100E);
        g.fill(x + 10, y + 33, x + w - 10, y + 35, RED);
        g.fill(x + 12, y + 43, x + 108, y + h - 12, 0xFF1C1813);
        g.fill(x + 111, y + 43, x + 112, y + h - 12, 0xFF564632);
        for (var slot : menu.slots) {
            int sx = x + slot.x, sy = y + slot.y;
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF5C4B36);
            // Slots with index below 27 get the darker fill, all others the lighter one.
            g.fill(sx, sy, sx + 16, sy + 16, slot.index < 27 ? 0xFF181613 : 0xFF30291F);
            g.fill(sx, sy, sx + 16, sy + 1, 0xFF0E0D0B);
        }
        g.nextStratum();
    }
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        // Label positions are relative to the panel's top-left corner.
        g.text(font, Component.translatable("lorvibex.receipt.kicker"), 18, 18, PAPER, false);
        g.text(font, PhoneGui.fit(title, 154), 122, 18, PAPER, false);
        String color = ClientDelivery.view == null ? "blue" : ClientDelivery.view.color();
        g.pose().pushMatrix();
        g.pose().translate(28, 54);
        // Scale 4 turns the 16-pixel item into 64 pixels, covering x 28 to 92 and y 54 to 118,
        // just above the colour name at 126.
        g.pose().scale(4, 4);
        g.item(new ItemStack(LorviBex.BACKPACKS.get(color)), 0, 0);
        g.pose().popMatrix();
        g.centeredText(font, Component.translatable("lorvibex.delivery.color." + color), 60, 126, MUTED);
        g.centeredText(font, Component.translatable("lorvibex.receipt.remaining", menu.remainingStacks()), 60, 143, PAPER);
        int yy = 164;
        for (var line : font.split(tr("hint"), 82)) { g.text(font, line, 19, yy, MUTED, false); yy += 11; }
        g.centeredText(font, Component.translatable("lorvibex.receipt.page", menu.page() + 1, menu.pages()), 203, 112, MUTED);
        g.text(font, playerInventoryTitle, 122, 132, MUTED, false);
        // The completion note is drawn only once no stacks remain.
        if (menu.remainingStacks() == 0) g.centeredText(font, tr("complete"), 203, 69, PAPER);
    }
    private static final class BagButton extends Button {
        BagButton(int x, int y, int w, int h, Component title, OnPress action) {
            super(x, y, w, h, title, action, DEFAULT_NARRATION);
        }
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            // The red fill shows only when the button is active and hovered or focused, and
            // inactive buttons get grey text.
            g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), active && isHoveredOrFocused() ? RED : 0xFF191612);
            g.centeredText(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2, getY() + 4, active ? PAPER : 0xFF655C4E);
        }
    }
}
