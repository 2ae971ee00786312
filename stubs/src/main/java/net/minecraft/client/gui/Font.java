// Stand-in for Minecraft's Font: plain, fixed width (6 px a character, 9 px a line), only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text.codePointCount(0, text.length()) * CHAR_WIDTH; }
    public int width(Component text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(plain(text)); }

    /** The longest start of text that fits in width. */
    public String plainSubstrByWidth(String text, int width) {
        int chars = Math.max(0, width / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Wraps the text into lines no wider than width, breaking at spaces where it can and always at '\n'. */
    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (width(rest) > width) {
                String head = plainSubstrByWidth(rest, width);
                if (head.isEmpty()) head = rest.substring(0, rest.offsetByCodePoints(0, 1));
                int space = head.lastIndexOf(' ');
                if (space > 0) head = head.substring(0, space);
                lines.add(FormattedCharSequence.forward(head, Style.EMPTY));
                rest = rest.substring(head.length()).stripLeading();
            }
            lines.add(FormattedCharSequence.forward(rest, Style.EMPTY));
        }
        return lines;
    }

    /** The characters of a formatted sequence, without style. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
