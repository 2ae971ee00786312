/*
 * Adapts game mouse events to PreviewOrbit. It turns the event's button code into the orbit's enum
 * and forwards position and shift state on press. A plain left double-click restores the default
 * view.
 */
package dev.lorvibex.calibration;

import net.minecraft.client.input.MouseButtonEvent;

public final class PreviewMouse {
    private PreviewMouse() {}

    /**
     * Codes other than 0, 1 and 2 map to null, which every PreviewOrbit method rejects.
     */
    public static PreviewOrbit.Button button(MouseButtonEvent event) {
        return switch (event.button()) {
            case 0 -> PreviewOrbit.Button.LEFT;
            case 1 -> PreviewOrbit.Button.RIGHT;
            case 2 -> PreviewOrbit.Button.MIDDLE;
            default -> null;
        };
    }

    public static boolean press(PreviewOrbit orbit,
                                MouseButtonEvent event, boolean doubleClick) {
        PreviewOrbit.Button button = button(event);
        if (!orbit.press(event.x(), event.y(), button,
                event.hasShiftDown())) {
            return false;
        }
        // reset() cancels the grab it just took, so the press is repeated to keep the left button
        // held for the drag that follows. Shift-left double-clicks skip this because they start
        // editing instead.
        if (doubleClick && button == PreviewOrbit.Button.LEFT
                && !event.hasShiftDown()) {
            orbit.reset();
            orbit.press(event.x(), event.y(), button, false);
        }
        return true;
    }
}
