/*
 * Pins down DeliveryMotion.approachSpeed: zero up to three blocks, then from 0.25 rising to a cap
 * of 1.10 by 24 blocks, and an IllegalArgumentException for negative or non-finite distances.
 */
package dev.lorvibex.delivery;

import static dev.lorvibex.delivery.DeliveryMotion.approachSpeed;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DeliveryMotionTest {
    @Test
    void speedIsZeroUpToThreeBlocksThenEasesToItsCap() {
        assertEquals(0.0, approachSpeed(0));
        assertEquals(0.0, approachSpeed(3.0));
        // Math.nextUp(3.0) is the smallest double above 3, so the speed steps straight to 0.25
        // just past the boundary.
        assertEquals(0.25, approachSpeed(Math.nextUp(3.0)), 1e-9);
        // 13.5 lies midway between 3 and 24, and 0.675 lies midway between 0.25 and 1.10.
        assertEquals(0.675, approachSpeed(13.5), 1e-12);
        assertEquals(1.10, approachSpeed(24), 1e-12);
        assertEquals(1.10, approachSpeed(1000), 1e-12);
        assertTrue(approachSpeed(8) < approachSpeed(9));
    }

    @Test
    void badDistancesThrow() {
        for (double bad : new double[] {-0.1, Double.NaN, Double.POSITIVE_INFINITY})
            assertThrows(IllegalArgumentException.class, () -> approachSpeed(bad));
    }
}
