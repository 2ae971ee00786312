// Stand-in for Minecraft's GuiGraphicsExtractor: plain; paints at once into an ARGB BufferedImage (text as glyph
// boxes, items as coloured squares, an entity as a box, its model submitted to a recording collector) and records
// every draw in `drawn` for tests to read.
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    /** One draw: kind is fill, text, item, blit or entity; the bounds are in screen pixels. */
    public record Drawn(String kind, String text, int x0, int y0, int x1, int y1, int color) {
    }

    public final BufferedImage image;
    public final List<Drawn> drawn = new ArrayList<>();
    /** The tooltip lines set for this frame (the first one set wins), or null. */
    public List<String> tooltip;
    /** What entity() submitted. */
    public final SubmitNodeStorage entities = new SubmitNodeStorage();
    private int tooltipX, tooltipY;
    private final int[] pixels;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** An opaque black frame (the world draws nothing here). */
    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        Arrays.fill(pixels, 0xFF000000);
    }

    public int guiWidth() { return image.getWidth(); }
    public int guiHeight() { return image.getHeight(); }
    public Matrix3x2fStack pose() { return pose; }

    /** Later strata draw above earlier ones; painting in call order already does that. */
    public void nextStratum() { }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] box = box(x0, y0, x1, y1), top = clip();
        scissors.push(new int[]{Math.max(box[0], top[0]), Math.max(box[1], top[1]), Math.min(box[2], top[2]), Math.min(box[3], top[3])});
    }

    public void disableScissor() { scissors.pop(); }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        int[] b = box(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
        drawn.add(new Drawn("fill", null, b[0], b[1], b[2], b[3], color));
        paint(b, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        int[] b = box(x, y, x + font.width(text), y + font.lineHeight - 1);
        drawn.add(new Drawn("text", text, b[0], b[1], b[2], b[3], color));
        int i = 0;
        for (int codePoint : text.codePoints().toArray()) {
            if (!Character.isWhitespace(codePoint)) paint(box(x + i * Font.CHAR_WIDTH, y, x + i * Font.CHAR_WIDTH + 5, y + 7), color);
            i++;
        }
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(font, text.getString(), x, y, color, shadow); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { text(font, Font.plain(text), x, y, color, shadow); }
    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color, true); }
    public void centeredText(Font font, Component text, int x, int y, int color) { centeredText(font, text.getString(), x, y, color); }

    /** An item is a 16 px square coloured after its name. */
    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        String name = stack.getHoverName().getString();
        int color = 0xFF404040 | name.hashCode() & 0xFFFFFF;
        int[] b = box(x, y, x + 16, y + 16);
        drawn.add(new Drawn("item", name, b[0], b[1], b[2], b[3], color));
        paint(b, color);
    }

    public void fakeItem(ItemStack stack, int x, int y) { item(stack, x, y); }

    /** The stack size at the slot's bottom right, when it is not 1. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.isEmpty() || stack.getCount() == 1) return;
        String count = Integer.toString(stack.getCount());
        text(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        setTooltip(List.of(stack.getHoverName().getString()), x, y);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        setTooltip(lines.stream().map(Font::plain).toList(), x, y);
    }

    private void setTooltip(List<String> lines, int x, int y) {
        if (tooltip != null || lines.isEmpty()) return;
        tooltip = lines;
        tooltipX = x;
        tooltipY = y;
    }

    /** Paints the frame's tooltip above everything; Minecraft.extractFrame calls it last. */
    public void extractTooltip(Font font) {
        if (tooltip == null) return;
        int w = tooltip.stream().mapToInt(font::width).max().orElse(0), h = tooltip.size() * 10;
        int x = Math.max(4, Math.min(tooltipX + 12, guiWidth() - w - 4)), y = Math.max(4, Math.min(tooltipY - 12, guiHeight() - h - 4));
        pose.identity();
        scissors.clear();
        fill(x - 3, y - 3, x + w + 3, y + h + 1, 0xF0100010);
        for (int i = 0; i < tooltip.size(); i++) text(font, tooltip.get(i), x, y + i * 10, 0xFFFFFFFF, true);
    }

    /**
     * An entity is submitted (model, layers) into `entities`, posed as the GUI would pose it, and painted as a grey
     * figure box in the middle of its area.
     */
    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation, Quaternionf cameraRotation,
            int x0, int y0, int x1, int y1) {
        PoseStack poses = new PoseStack();
        poses.translate((x0 + x1) / 2.0, (y0 + y1) / 2.0, 50);
        poses.scale(scale, scale, -scale);
        poses.translate(translation.x, translation.y, translation.z);
        poses.mulPose(new Matrix4f().rotation(rotation));
        Minecraft.getInstance().getEntityRenderDispatcher().submit(state, poses, entities);
        int[] b = box(x0 + (x1 - x0) / 4, y0 + (y1 - y0) / 8, x1 - (x1 - x0) / 4, y1);
        drawn.add(new Drawn("entity", state.getClass().getSimpleName(), b[0], b[1], b[2], b[3], 0xFF808080));
        paint(b, 0xFF808080);
    }

    /** Draws the part u0..u1, v0..v1 (0..1) of a texture over the rectangle. */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        AbstractTexture source = Minecraft.getInstance().getTextureManager().getTexture(texture);
        int[] b = box(x0, y0, x1, y1), c = clip();
        drawn.add(new Drawn("blit", texture.toString(), b[0], b[1], b[2], b[3], 0));
        for (int py = Math.max(b[1], c[1]); py < Math.min(b[3], c[3]); py++)
            for (int px = Math.max(b[0], c[0]); px < Math.min(b[2], c[2]); px++) {
                float u = u0 + (px + 0.5F - b[0]) / (b[2] - b[0]) * (u1 - u0), v = v0 + (py + 0.5F - b[1]) / (b[3] - b[1]) * (v1 - v0);
                blend(px, py, source.sample((int) Math.floor(u * source.width()), (int) Math.floor(v * source.height())));
            }
    }

    private int[] box(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f()), b = pose.transformPosition(x1, y1, new Vector2f());
        return new int[]{Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)), Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y))};
    }

    private int[] clip() { return scissors.isEmpty() ? new int[]{0, 0, guiWidth(), guiHeight()} : scissors.peek(); }

    private void paint(int[] b, int color) {
        int[] c = clip();
        for (int py = Math.max(b[1], c[1]); py < Math.min(b[3], c[3]); py++)
            for (int px = Math.max(b[0], c[0]); px < Math.min(b[2], c[2]); px++) blend(px, py, color);
    }

    private void blend(int px, int py, int color) {
        int a = color >>> 24, i = py * guiWidth() + px;
        if (a == 0) return;
        int d = pixels[i], da = d >>> 24, oa = a + da * (255 - a) / 255;
        int r = channel(color >> 16, d >> 16, a, da, oa), g = channel(color >> 8, d >> 8, a, da, oa), bl = channel(color, d, a, da, oa);
        pixels[i] = oa << 24 | r << 16 | g << 8 | bl;
    }

    private static int channel(int src, int dst, int a, int da, int oa) {
        return ((src & 255) * a + (dst & 255) * da * (255 - a) / 255) / oa;
    }
}
