// Stand-in for Minecraft's AbstractTexture: plain, a texture is its uploaded ARGB pixels.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected int width, height;
    protected int[] uploaded = new int[0];

    /** The uploaded colour at (x, y), the texture wrapping around; 0 for an empty texture. */
    public int sample(int x, int y) {
        if (width == 0 || height == 0) return 0;
        return uploaded[Math.floorMod(y, height) * width + Math.floorMod(x, width)];
    }

    public int width() { return width; }
    public int height() { return height; }

    @Override
    public void close() { }
}
