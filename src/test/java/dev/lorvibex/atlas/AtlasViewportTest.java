/*
 * Tests AtlasViewport's constructor checks, padded, covers and uv against one 128 by 128 atlas
 * centred on 0, 0 at scale 2, which spans size times scale, here 256 units, around its centre.
 */
package dev.lorvibex.atlas;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AtlasViewportTest {
    static final AtlasViewport ATLAS = new AtlasViewport(128, 128, 0, 0, 2);

    @Test
    void rejectsEmptySizesBadScalesAndNonfinitePositions() {
        assertThrows(IllegalArgumentException.class, () -> new AtlasViewport(0, 1, 0, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> new AtlasViewport(1, -1, 0, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> new AtlasViewport(1, 1, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new AtlasViewport(1, 1, Double.NaN, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> new AtlasViewport(1, 1, 0, Double.POSITIVE_INFINITY, 1));
        assertThrows(IllegalArgumentException.class, () -> new AtlasViewport(1, 1, 0, 0, Double.NaN));
    }

    @Test
    void paddedDoublesTheSizesAndRefusesOverflow() {
        assertEquals(new AtlasViewport(256, 100, 3, 4, 2), new AtlasViewport(128, 50, 3, 4, 2).padded());
        // Doubling Integer.MAX_VALUE overflows int.
        assertThrows(ArithmeticException.class, () -> new AtlasViewport(Integer.MAX_VALUE, 1, 0, 0, 1).padded());
    }

    @Test
    void coversNeedsTheViewInsideOnBothAxesAndScaleWithinTwofold() {
        // The atlas spans -128 to 128; this view spans -4 to 124 and fits, while centre 65 reaches
        // 129; centre -64, 64 touches both edges and still fits.
        assertTrue(ATLAS.covers(new AtlasViewport(64, 64, 60, 0, 2)));
        assertTrue(ATLAS.covers(new AtlasViewport(64, 64, -64, 64, 2)));
        assertFalse(ATLAS.covers(new AtlasViewport(64, 64, 65, 0, 2)));
        assertFalse(ATLAS.covers(new AtlasViewport(64, 64, 0, -65, 2)));
        // Scales 1 and 4 are half and double the atlas's 2, the inclusive limits.
        assertTrue(ATLAS.covers(new AtlasViewport(16, 16, 0, 0, 1)));
        assertTrue(ATLAS.covers(new AtlasViewport(16, 16, 0, 0, 4)));
        assertFalse(ATLAS.covers(new AtlasViewport(16, 16, 0, 0, 0.99)));
        assertFalse(ATLAS.covers(new AtlasViewport(16, 16, 0, 0, 4.01)));
    }

    @Test
    void uvMapsTheViewIntoTextureSpaceOnlyWhenCovered() {
        // The view's -64 to 64 within -128 to 128 maps to 0.25 to 0.75; the first pair is along x,
        // the second along z.
        assertEquals(new AtlasViewport.UV(0.25F, 0.75F, 0.25F, 0.75F), ATLAS.uv(new AtlasViewport(64, 64, 0, 0, 2)));
        assertEquals(new AtlasViewport.UV(0.5F, 1F, 0F, 0.5F), ATLAS.uv(new AtlasViewport(64, 64, 64, -64, 2)));
        assertThrows(IllegalArgumentException.class, () -> ATLAS.uv(new AtlasViewport(64, 64, 65, 0, 2)));
    }
}
