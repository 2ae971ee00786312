// Stand-in for Minecraft's DynamicTexture: plain, only what the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public NativeImage getPixels() { return pixels; }

    /** Copies the image's current pixels into the texture, as the GPU upload would. */
    public void upload() {
        width = pixels.getWidth();
        height = pixels.getHeight();
        uploaded = new int[width * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) uploaded[y * width + x] = pixels.getPixel(x, y);
    }

    @Override
    public void close() { pixels.close(); }
}
