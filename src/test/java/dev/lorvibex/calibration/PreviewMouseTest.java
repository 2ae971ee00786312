/*
 * Tests PreviewMouse, which maps GLFW buttons 0, 1 and 2 to LEFT, RIGHT and MIDDLE and passes
 * presses to a PreviewOrbit, where only an unshifted left double-click resets the view.
 */
package dev.lorvibex.calibration;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.junit.jupiter.api.Test;

class PreviewMouseTest {
    static MouseButtonEvent click(int button, boolean shift) {
        // Modifier bit 1 is GLFW's shift flag.
        return new MouseButtonEvent(5, 5, new MouseButtonInfo(button, shift ? 1 : 0));
    }

    /**
     * A 100 by 100 orbit turned once, so its yaw is 90 before any press.
     */
    static PreviewOrbit turned() {
        PreviewOrbit orbit = new PreviewOrbit();
        orbit.bounds(0, 0, 100, 100);
        orbit.quarterTurn();
        return orbit;
    }

    @Test
    void buttonsZeroToTwoAreLeftRightMiddle() {
        assertEquals(PreviewOrbit.Button.LEFT, PreviewMouse.button(click(0, false)));
        assertEquals(PreviewOrbit.Button.RIGHT, PreviewMouse.button(click(1, false)));
        assertEquals(PreviewOrbit.Button.MIDDLE, PreviewMouse.button(click(2, false)));
        assertFalse(PreviewMouse.press(turned(), click(3, false), false));
    }

    @Test
    void leftDoubleClickResetsTheViewButKeepsTheDrag() {
        PreviewOrbit orbit = turned();
        assertTrue(PreviewMouse.press(orbit, click(0, false), true));
        assertEquals(0, orbit.view().yaw());
        // The resetting press still grabs the left button, so the following drag is accepted.
        assertTrue(orbit.drag(PreviewOrbit.Button.LEFT, 20, 0));
        for (var other : new MouseButtonEvent[] {click(0, true), click(1, false)}) {
            PreviewOrbit kept = turned();
            assertTrue(PreviewMouse.press(kept, other, true));
            assertEquals(90, kept.view().yaw());
        }
    }
}
