/*
 * Removes keyboard focus from a screen, first telling the focused child that it lost focus.
 */
package dev.lorvibex.client;

import net.minecraft.client.gui.screens.Screen;

public final class LegacyFocus {
    private LegacyFocus() {
    }

    public static void clear(Screen screen) {
        if (screen.getFocused() != null) {
            screen.getFocused().setFocused(false);
        }

        screen.setFocused(null);
    }
}
