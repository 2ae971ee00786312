// Stand-in for Minecraft's AbstractWidget: plain, only what the mod calls (left button 0 clicks).
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x, y, width, height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused, hovered;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setWidth(int width) { this.width = width; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isHoveredOrFocused() { return hovered || focused; }

    public boolean isMouseOver(double mx, double my) {
        return active && visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** Draws the widget when visible and shows its tooltip while the mouse is over it. */
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        if (!visible) return;
        hovered = mx >= x && my >= y && mx < x + width && my < y + height;
        extractContents(g, mx, my, delta);
        if (hovered && tooltip != null) {
            var font = Minecraft.getInstance().font;
            g.setTooltipForNextFrame(font, font.split(tooltip.getMessage(), 170), mx, my);
        }
    }

    protected abstract void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta);

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        // No click sound plays here, unlike Minecraft's widget, which plays the button press sound
        // before onClick.
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) { }
    public boolean keyPressed(KeyEvent event) { return false; }
    public boolean charTyped(char character) { return false; }
}
