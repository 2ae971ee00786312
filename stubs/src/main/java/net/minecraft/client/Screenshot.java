// Stand-in for Minecraft's Screenshot: plain, writes the target's last frame as a PNG into <dir>/screenshots/<name>.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import net.minecraft.network.chat.Component;

public class Screenshot {
    /**
     * The scale argument is ignored here, while Minecraft downscales the image by it; the file is
     * also written synchronously rather than off the calling thread.
     */
    public static void grab(File gameDirectory, String name, RenderTarget target, int scale, Consumer<Component> callback) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            if (target.image == null) throw new IOException("no frame drawn yet");
            file.getParentFile().mkdirs();
            ImageIO.write(target.image, "png", file);
            callback.accept(Component.translatable("screenshot.success", file.getName()));
        } catch (IOException e) {
            callback.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
