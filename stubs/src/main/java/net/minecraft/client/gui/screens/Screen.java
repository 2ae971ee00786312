// Stand-in for Minecraft's Screen: plain, only what the mod calls; Escape (41) closes, mouse events go to the widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Minecraft minecraft = Minecraft.getInstance();
    protected final Font font = minecraft.font;
    protected final Component title;
    public int width, height;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) { this.title = title; }

    /** Called by Minecraft.setScreen: sizes the screen and builds its widgets. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() { }

    protected void rebuildWidgets() {
        children.clear();
        clearFocus();
        init();
        setInitialFocus();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() { return children; }

    protected void setInitialFocus() { }
    protected void setInitialFocus(AbstractWidget widget) { setFocused(widget); }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public void clearFocus() { setFocused(null); }
    public void setDragging(boolean dragging) { this.dragging = dragging; }
    public void onClose() { minecraft.setScreen(null); }
    public void removed() { }
    public void tick() { }
    public boolean isPauseScreen() { return true; }

    public boolean keyPressed(KeyEvent event) {
        // The close key always closes here, with no shouldCloseOnEsc check, and Tab and arrow
        // focus navigation are absent; Minecraft's screen has both.
        if (event.key() == 256) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(char character) { return focused != null && focused.charTyped(character); }

    /** The first widget under the mouse that takes the click gets the focus (when it is still on the screen). */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.mouseClicked(event, doubleClick)) {
                if (children.contains(widget)) setFocused(widget);
                if (event.button() == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Releases and drags are not passed to the focused widget, as Minecraft's screen does while
     * dragging, so widgets never see them.
     */
    public boolean mouseReleased(MouseButtonEvent event) {
        setDragging(false);
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }
    public boolean mouseScrolled(double mx, double my, double sx, double sy) { return false; }

    /**
     * A flat translucent fill, where Minecraft draws its menu background and blur.
     */
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0x80101010);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        for (AbstractWidget widget : List.copyOf(children)) widget.extractRenderState(g, mx, my, delta);
    }
}
