// Stand-in for Minecraft's TextureManager: plain, registered textures, else a PNG from the resources, else a blank.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();
    private final ResourceManager resources;

    public TextureManager(ResourceManager resources) { this.resources = resources; }

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /** The texture under id; an unregistered id loads assets/<namespace>/<path> as a PNG, a missing one is blank. */
    public AbstractTexture getTexture(Identifier id) {
        return textures.computeIfAbsent(id, key -> new DynamicTexture(key::toString, load(key)));
    }

    private NativeImage load(Identifier id) {
        Resource resource = resources.getResource(id).orElse(null);
        if (resource != null) try (InputStream in = resource.open()) {
            BufferedImage png = ImageIO.read(in);
            if (png != null) {
                NativeImage image = new NativeImage(png.getWidth(), png.getHeight(), false);
                for (int y = 0; y < png.getHeight(); y++) for (int x = 0; x < png.getWidth(); x++) image.setPixel(x, y, png.getRGB(x, y));
                return image;
            }
        } catch (IOException ignored) {
        }
        // A missing or unreadable PNG gives a blank 16 by 16 image, unlike Minecraft, which
        // substitutes its missing-texture pattern.
        return new NativeImage(16, 16, false);
    }
}
