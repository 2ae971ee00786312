/*
 * Tests PreviewOrbit: bounds set the area, press grabs one button inside it, drag orbits, pans or
 * edits, scroll zooms, and reset and quarterTurn change the View of yaw, pitch, pan x, pan y and
 * zoom.
 */
package dev.lorvibex.calibration;

import static dev.lorvibex.calibration.PreviewOrbit.Button.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PreviewOrbitTest {
    static PreviewOrbit orbit() {
        PreviewOrbit orbit = new PreviewOrbit();
        // Bounds take two corners, x0, y0, x1, y1.
        orbit.bounds(0, 0, 100, 60);
        return orbit;
    }

    @Test
    void boundsRejectNonfiniteOrEmptyAreasAndDropTheGrab() {
        PreviewOrbit orbit = orbit();
        assertThrows(IllegalArgumentException.class, () -> orbit.bounds(0, Double.NaN, 10, 10));
        assertThrows(IllegalArgumentException.class, () -> orbit.bounds(0, 0, 0, 10));
        // With corner arguments, y1 equal to y0 leaves no height.
        assertThrows(IllegalArgumentException.class, () -> orbit.bounds(0, 10, 10, 10));
        assertTrue(orbit.press(5, 5, LEFT, false));
        // Setting bounds again, even to the same area, releases the grabbed button.
        orbit.bounds(0, 0, 100, 60);
        assertFalse(orbit.drag(LEFT, 10, 0));
    }

    @Test
    void containsIsHalfOpen() {
        PreviewOrbit orbit = orbit();
        assertTrue(orbit.contains(0, 0));
        assertFalse(orbit.contains(100, 10));
        assertFalse(orbit.contains(10, 60));
    }

    @Test
    void pressTakesOneButtonInsideAndShiftLeftEdits() {
        PreviewOrbit orbit = orbit();
        assertFalse(orbit.press(150, 5, LEFT, false));
        assertFalse(orbit.press(5, 5, null, false));
        assertTrue(orbit.press(5, 5, RIGHT, true));
        assertFalse(orbit.editing(RIGHT));
        // Only one button is held at a time, so LEFT is refused while RIGHT is down.
        assertFalse(orbit.press(5, 5, LEFT, false));
        assertFalse(orbit.release(LEFT));
        assertTrue(orbit.release(RIGHT));
        assertTrue(orbit.press(5, 5, LEFT, true));
        assertTrue(orbit.editing(LEFT));
        // A shift-left drag is accepted as an edit but leaves the view untouched.
        assertTrue(orbit.drag(LEFT, 40, 40));
        assertEquals(new PreviewOrbit.View(0, 0, 0, 0, 1), orbit.view());
    }

    @Test
    void leftDragOrbitsWithWrappedYawAndClampedPitch() {
        PreviewOrbit orbit = orbit();
        orbit.press(5, 5, LEFT, false);
        assertFalse(orbit.drag(RIGHT, 10, 10));
        assertFalse(orbit.drag(LEFT, Double.NaN, 0));
        // Yaw turns half a degree per pixel: -60 gives -30, wrapped to 330; pitch 400 gives 200,
        // clamped to 80. Next, 740 adds 370 to reach 340, and -200 from 80 clamps at -80.
        assertTrue(orbit.drag(LEFT, -60, 400));
        assertEquals(new PreviewOrbit.View(330, 80, 0, 0, 1), orbit.view());
        orbit.drag(LEFT, 720 + 20, -400);
        assertEquals(new PreviewOrbit.View(340, -80, 0, 0, 1), orbit.view());
    }

    @Test
    void otherButtonsPanWithinHalfTheArea() {
        PreviewOrbit orbit = orbit();
        orbit.press(5, 5, MIDDLE, false);
        orbit.drag(MIDDLE, 20, -10);
        assertEquals(new PreviewOrbit.View(0, 0, 20, -10, 1), orbit.view());
        // Pan moves one unit per pixel and stops at half the area, 50 by 30.
        orbit.drag(MIDDLE, 500, -500);
        assertEquals(new PreviewOrbit.View(0, 0, 50, -30, 1), orbit.view());
    }

    @Test
    void scrollZoomsInsideOnlyWithinLimits() {
        PreviewOrbit orbit = orbit();
        assertFalse(orbit.scroll(200, 5, 1));
        assertFalse(orbit.scroll(5, 5, Double.NaN));
        assertTrue(orbit.scroll(5, 5, 2));
        // Each scroll step multiplies zoom by 1.15, so 2 steps give 1.3225; the limits are 0.4 and
        // 3.
        assertEquals(1.3225F, orbit.view().zoom(), 1e-6);
        orbit.scroll(5, 5, 100);
        assertEquals(3F, orbit.view().zoom());
        orbit.scroll(5, 5, -100);
        assertEquals(0.4F, orbit.view().zoom());
    }

    @Test
    void resetAndQuarterTurnRestoreTheDefaultView() {
        PreviewOrbit orbit = orbit();
        orbit.press(5, 5, LEFT, false);
        orbit.drag(LEFT, 600, 20);
        orbit.scroll(5, 5, 1);
        orbit.quarterTurn();
        // The drag left yaw 300 and pitch 10, the scroll zoom 1.15; quarterTurn adds 90 to yaw,
        // wrapping to 30, resets the rest and drops the grab.
        assertEquals(new PreviewOrbit.View(30, 0, 0, 0, 1), orbit.view());
        assertFalse(orbit.drag(LEFT, 1, 1));
        orbit.reset();
        assertEquals(new PreviewOrbit.View(0, 0, 0, 0, 1), orbit.view());
    }
}
