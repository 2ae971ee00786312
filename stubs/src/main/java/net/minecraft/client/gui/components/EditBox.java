// Stand-in for Minecraft's EditBox: plain, only what the mod calls; typing appends at the end, Backspace (259) deletes.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setTextColor(int color) { this.textColor = color; }
    public String getValue() { return value; }

    /** Sets the text, cut to the maximum length, and tells the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(char character) {
        // Characters always go at the end, since there is no cursor or selection as in Minecraft's
        // box.
        if (!isFocused() || !editable || character < ' ' || value.length() >= maxLength) return false;
        setValue(value + character);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only key code 259 is handled, removing the last character; Minecraft's box also moves a
        // cursor, deletes forward, selects and uses the clipboard.
        if (!isFocused() || !editable || event.key() != 259) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
        int x = getX(), y = getY();
        g.fill(x, y, x + getWidth(), y + getHeight(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + getWidth() - 1, y + getHeight() - 1, 0xFF000000);
        int ty = y + (getHeight() - 8) / 2;
        if (value.isEmpty() && !isFocused() && hint != null) g.text(font, hint, x + 4, ty, 0xFF707070, false);
        else g.text(font, font.plainSubstrByWidth(value, getWidth() - 8), x + 4, ty, editable ? textColor : 0xFF707070, false);
        if (isFocused()) {
            int cx = x + 4 + Math.min(font.width(value), getWidth() - 8);
            g.fill(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }
}
