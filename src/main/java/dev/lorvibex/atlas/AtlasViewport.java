/*
 * Describes a rectangle of world space centred on x and z, in which each of the width and height
 * units spans scale world units. It also maps a smaller view onto texture coordinates inside that
 * rectangle. A cache built from padded() is twice as large in each direction, so covers() still
 * accepts views that shift or zoom a little, and uv() turns an accepted view into the part of the
 * cached texture to draw.
 */
package dev.lorvibex.atlas;

/** World viewport covered by a cached map-atlas texture. */
public record AtlasViewport(int width, int height, double x, double z, double scale) {
    public record UV(float u0, float u1, float v0, float v1) {}
    /**
     * Sizes and scale must be positive and all coordinates finite, so the width * scale and height
     * * scale divisors in uv() are never zero.
     */
    public AtlasViewport {
        if (width <= 0 || height <= 0 || !Double.isFinite(x)
                || !Double.isFinite(z) || !Double.isFinite(scale)
                || scale <= 0) {
            throw new IllegalArgumentException("Invalid atlas viewport");
        }
    }

    public AtlasViewport padded() {
        // multiplyExact throws ArithmeticException rather than wrapping if doubling exceeds the
        // int range.
        return new AtlasViewport(Math.multiplyExact(width, 2),
                Math.multiplyExact(height, 2), x, z, scale);
    }

    /** True when the view lies inside this viewport and its scale is within a factor of two. */
    public boolean covers(AtlasViewport view) {
        // Each axis passes when the distance between centres plus the view's half-extent fits
        // within this half-extent; e.g. own width 200 at scale 1 gives 100, and a view 30 away
        // with width 100 at scale 1 gives 30 + 50 = 80, so it fits.
        return view.scale >= scale / 2.0 && view.scale <= scale * 2.0
                && Math.abs(view.x - x) + view.width * view.scale / 2.0
                <= width * scale / 2.0
                && Math.abs(view.z - z) + view.height * view.scale / 2.0
                <= height * scale / 2.0;
    }

    public UV uv(AtlasViewport view) {
        if (!covers(view)) {
            throw new IllegalArgumentException("Viewport outside atlas cache");
        }
        // u is the view centre as a fraction across the atlas, with 0.5 at its centre; e.g. atlas
        // x 0, width 200, scale 1 and view x 30, width 100, scale 1 give u 0.65 and halfU 0.25, so
        // u0 is 0.4 and u1 is 0.9.
        double u = 0.5 + (view.x - x) / (width * scale);
        double v = 0.5 + (view.z - z) / (height * scale);
        double halfU = view.width * view.scale / (2 * width * scale);
        double halfV = view.height * view.scale / (2 * height * scale);
        return new UV((float) (u - halfU), (float) (u + halfU),
                (float) (v - halfV), (float) (v + halfV));
    }
}
