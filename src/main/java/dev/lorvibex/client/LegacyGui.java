/*
 * Defers tooltips so they draw after the rest of a screen, maps normalised UVs onto a pixel blit,
 * and draws a living entity inside a clipped GUI box. Queued tooltips wait per GuiGraphics until
 * finish runs them after a flush. The entity path changes lighting, shadow and camera state and
 * restores it in a finally block.
 */
package dev.lorvibex.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class LegacyGui {
    /**
     * Holds at most one pending tooltip per GuiGraphics: queueing again before finish replaces the
     * earlier one, and weak keys let a discarded GuiGraphics drop its entry.
     */
    private static final Map<GuiGraphics, Runnable> TOOLTIPS = new WeakHashMap<>();

    private LegacyGui() {
    }

    public static void queue(GuiGraphics gui, Font font, List<FormattedCharSequence> text, int x, int y) {
        TOOLTIPS.put(gui, () -> gui.renderTooltip(font, text, x, y));
    }

    public static void queue(GuiGraphics gui, Font font, ItemStack stack, int x, int y) {
        TOOLTIPS.put(gui, () -> gui.renderTooltip(font, stack, x, y));
    }

    /**
     * Does nothing if nothing was queued, and removing the entry first means each queued tooltip
     * runs once.
     */
    public static void finish(GuiGraphics gui) {
        Runnable tooltip = TOOLTIPS.remove(gui);
        if (tooltip != null) {
            // Flushing first draws the buffered screen contents, so the tooltip lands on top.
            gui.flush();
            tooltip.run();
        }
    }

    public static void blit(
            GuiGraphics gui,
            ResourceLocation texture,
            int x,
            int y,
            int right,
            int bottom,
            float u0,
            float u1,
            float v0,
            float v1) {
        // Normalised UVs are mapped onto a virtual texture of unit x unit pixels.
        int unit = 1 << 16;
        // Example: u0 0.25 and u1 0.5 give u 16384 and a region width of 16384 out of 65536, so a
        // quarter of the texture is stretched over right minus x pixels.
        gui.blit(
                RenderType::guiTextured,
                texture,
                x,
                y,
                u0 * unit,
                v0 * unit,
                right - x,
                bottom - y,
                Math.round((u1 - u0) * unit),
                Math.round((v1 - v0) * unit),
                unit,
                unit);
    }

    public static void entity(
            GuiGraphics gui,
            LivingEntity target,
            EntityRenderState state,
            float scale,
            Vector3f offset,
            Quaternionf rotation,
            Quaternionf camera,
            int left,
            int top,
            int right,
            int bottom) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // Copied because the camera orientation is overridden below and must be put back
        // afterwards.
        Quaternionf oldCamera = new Quaternionf(dispatcher.cameraOrientation());
        gui.enableScissor(left, top, right, bottom);
        PoseStack pose = gui.pose();
        pose.pushPose();
        // Centres the model in the box and moves it forward by 50, and the negative z scale flips
        // depth for GUI drawing.
        pose.translate((left + right) / 2.0F, (top + bottom) / 2.0F, 50.0F);
        pose.scale(scale, scale, -scale);
        pose.translate(offset.x, offset.y, offset.z);
        pose.mulPose(rotation);
        gui.flush();
        Lighting.setupForEntityInInventory();
        try {
            if (camera != null) {
                // Conjugating into a new quaternion inverts the given camera rotation without
                // changing the caller's object, then turns it half a turn about Y.
                dispatcher.overrideCameraOrientation(camera.conjugate(new Quaternionf()).rotateY((float) Math.PI));
            }
            dispatcher.setRenderShadow(false);
            gui.drawSpecial(buffers -> dispatcher.getRenderer(target)
                    .render(state, pose, buffers, LightTexture.FULL_BRIGHT));
            gui.flush();
        } finally {
            dispatcher.setRenderShadow(true);
            dispatcher.overrideCameraOrientation(oldCamera);
            pose.popPose();
            gui.disableScissor();
            Lighting.setupFor3DItems();
        }
    }
}
