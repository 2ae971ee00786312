/*
 * Tests the bounds that PhonePose enforces on its rotation, offset and scale vectors, and how
 * adjusted moves one axis of one vector while clamping into those bounds. The with helper builds a
 * pose that differs from the neutral one (zero rotation and offset, unit scale) only in the chosen
 * group, so each check exercises a single group's limits. Vector itself rejects non-finite
 * components and axis indices outside 0 to 2.
 */
package dev.lorvibex.phone;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.phone.PhonePose.Group;
import dev.lorvibex.phone.PhonePose.Vector;
import org.junit.jupiter.api.Test;

class PhonePoseTest {
    static final Vector ZERO = new Vector(0, 0, 0), ONE = new Vector(1, 1, 1);
    static final PhonePose POSE = new PhonePose(ZERO, ZERO, ONE);

    static PhonePose with(Group group, Vector v) {
        return new PhonePose(group == Group.ROTATION ? v : ZERO, group == Group.OFFSET ? v : ZERO, group == Group.SCALE ? v : ONE);
    }

    @Test
    void boundsAreInclusiveForEveryAxisOfEveryGroup() {
        for (Group g : Group.values()) {
            for (int axis = 0; axis < 3; axis++) {
                // Each group's minimum and maximum are accepted exactly, and the nearest floats
                // beyond them from nextUp and nextDown are refused, so every bound is inclusive.
                assertEquals(g.maximum, with(g, ONE.with(axis, g.maximum)).vector(g).axis(axis));
                assertEquals(g.minimum, with(g, ONE.with(axis, g.minimum)).vector(g).axis(axis));
                Vector above = ONE.with(axis, Math.nextUp(g.maximum)), below = ONE.with(axis, Math.nextDown(g.minimum));
                assertThrows(IllegalArgumentException.class, () -> with(g, above), g + " above, axis " + axis);
                assertThrows(IllegalArgumentException.class, () -> with(g, below), g + " below, axis " + axis);
            }
        }
        // Zero scale on an axis is refused, even though zero is neutral for rotation and offset.
        assertThrows(IllegalArgumentException.class, () -> with(Group.SCALE, new Vector(0, 1, 1)));
        assertThrows(IllegalArgumentException.class, () -> new PhonePose(null, ZERO, ONE));
    }

    @Test
    void vectorsRejectNonfiniteValuesAndBadAxes() {
        assertThrows(IllegalArgumentException.class, () -> new Vector(Float.NaN, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new Vector(0, Float.POSITIVE_INFINITY, 0));
        assertThrows(IllegalArgumentException.class, () -> new Vector(0, 0, Float.NEGATIVE_INFINITY));
        Vector v = new Vector(1, 2, 3);
        assertEquals(3, v.axis(2));
        assertEquals(new Vector(1, 9, 3), v.with(1, 9));
        assertThrows(IllegalArgumentException.class, () -> v.axis(3));
        assertThrows(IllegalArgumentException.class, () -> v.with(-1, 0));
    }

    @Test
    void adjustedClampsIntoBoundsAndTouchesOnlyItsVector() {
        // 350 plus 20 would be 370; the result clamps to 360, the rotation maximum, rather than
        // wrapping.
        PhonePose turned = with(Group.ROTATION, new Vector(350, 0, 0)).adjusted(Group.ROTATION, 0, 20);
        assertEquals(new PhonePose(new Vector(360, 0, 0), ZERO, ONE), turned);
        // Offset z moved by -500 stops at -80, and scale y moved by -5 stops at 0.01, which are
        // the lower bounds of those groups.
        assertEquals(-80F, POSE.adjusted(Group.OFFSET, 2, -500).offset().z());
        assertEquals(new Vector(1, 0.01F, 1), POSE.adjusted(Group.SCALE, 1, -5).scale());
        // A delta that stays in bounds is added as is and leaves the other axes and vectors alone.
        assertEquals(new PhonePose(ZERO, new Vector(0, 2.5F, 0), ONE), POSE.adjusted(Group.OFFSET, 1, 2.5F));
    }

    @Test
    void adjustedRejectsNonfiniteDeltaAndBadAxis() {
        assertThrows(IllegalArgumentException.class, () -> POSE.adjusted(Group.ROTATION, 0, Float.NaN));
        assertThrows(IllegalArgumentException.class, () -> POSE.adjusted(Group.OFFSET, 0, Float.POSITIVE_INFINITY));
        // Axis 3 is refused here as it is on Vector.
        assertThrows(IllegalArgumentException.class, () -> POSE.adjusted(Group.SCALE, 3, 1));
    }
}
