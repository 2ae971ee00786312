/*
 * Draws a backpack from vertex lists in JSON resources, both as a special item model and on
 * villagers. The constructor loads a body mesh, with colour-suffixed textures, and a strap mesh.
 * Each material becomes a texture plus rows of vertex data submitted as cutout geometry.
 * onVillager applies the pose from BackpackTransforms, draws the body, then draws the strap mesh
 * once per strap side, X-mirrored where BackpackTransforms says so. Renderers for villagers are
 * cached per colour until reload().
 */
package dev.lorvibex.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import dev.lorvibex.delivery.DeliveryService;
import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.phone.PhonePose;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class BackpackRenderer implements SpecialModelRenderer<Void> {
    /**
     * Decoded from model JSON with one "color" field; baking always builds a new renderer that
     * reads the mesh files again instead of using CACHE.
     */
    public record Unbaked(String color) implements SpecialModelRenderer.Unbaked<Void> {
        public static final MapCodec<Unbaked> CODEC = Codec.STRING.fieldOf("color").xmap(Unbaked::new, Unbaked::color);
        public MapCodec<Unbaked> type() { return CODEC; }
        public SpecialModelRenderer<Void> bake(SpecialModelRenderer.BakingContext context) { return new BackpackRenderer(color); }
    }
    /**
     * Each row holds position x, y, z, texture u, v and normal x, y, z. Rows are taken in fours as
     * quads, which the reversed index order relies on.
     */
    private record Group(Identifier texture, float[][] vertices) {}
    private final List<Group> groups = new ArrayList<>();
    private final List<Group> straps = new ArrayList<>();
    /**
     * Built lazily per colour, so the first villager with a colour triggers resource reads, and
     * any failure is thrown out of the render call.
     */
    private static final Map<String, BackpackRenderer> CACHE = new HashMap<>();
    public BackpackRenderer(String color) {
        // A colour outside DeliveryService.COLORS fails here, before any resource is opened.
        if (!DeliveryService.COLORS.contains(color)) {
            throw new IllegalArgumentException("Invalid backpack color");
        }
        // A missing resource throws NoSuchElementException from orElseThrow, and bad JSON throws
        // runtime exceptions. Neither is caught by the IOException handler.
        try (var reader = Minecraft.getInstance().getResourceManager().getResource(LorviBex.id("backpack/mesh.json")).orElseThrow().openAsReader()) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            for (var material : root.getAsJsonArray("materials")) {
                var item = material.getAsJsonObject();
                String name = item.get("texture").getAsString();
                // Color-variant textures get the color suffix
                if (name.startsWith("vari")) name += "_" + color;
                var array = item.getAsJsonArray("vertices");
                float[][] vertices = new float[array.size()][8];
                // Each row needs at least eight numbers; extra ones are ignored and shorter rows
                // throw.
                for (int v = 0; v < vertices.length; v++) for (int i = 0; i < 8; i++) vertices[v][i] = array.get(v).getAsJsonArray().get(i).getAsFloat();
                groups.add(new Group(LorviBex.id("textures/entity/backpack/" + name + ".png"), vertices));
            }
        } catch (IOException error) {
            throw new IllegalStateException("Backpack mesh unavailable", error);
        }
        try (var reader = Minecraft.getInstance().getResourceManager()
                .getResource(LorviBex.id("backpack/straps.json"))
                .orElseThrow().openAsReader()) {
            for (var material : JsonParser.parseReader(reader)
                    .getAsJsonObject().getAsJsonArray("materials")) {
                var item = material.getAsJsonObject();
                var array = item.getAsJsonArray("vertices");
                float[][] vertices = new float[array.size()][8];
                for (int v = 0; v < vertices.length; v++) {
                    for (int i = 0; i < 8; i++) {
                        vertices[v][i] = array.get(v).getAsJsonArray()
                                .get(i).getAsFloat();
                    }
                }
                // Strap textures get no colour suffix, so every colour uses the same strap images.
                straps.add(new Group(LorviBex.id("textures/entity/backpack/straps/"
                        + item.get("texture").getAsString() + ".png"), vertices));
            }
        } catch (IOException error) {
            throw new IllegalStateException("Backpack strap mesh unavailable", error);
        }
    }
    /**
     * Empties the villager cache so the next draw rebuilds each colour from the current resources.
     */
    public static void reload() { CACHE.clear(); }
    public static void onVillager(String color, PoseStack poses, SubmitNodeCollector collector, int light, int overlay) {
        poses.pushPose();
        PhonePose pose = BackpackTransforms.get();
        PhonePose.Vector offset = pose.offset();
        PhonePose.Vector rotation = pose.rotation();
        PhonePose.Vector scale = pose.scale();
        // Offsets are divided by 16 to turn sixteenths into block units, and rotations apply about
        // X, then Y, then Z, in degrees.
        poses.translate(offset.x() / 16.0F, offset.y() / 16.0F, offset.z() / 16.0F);
        poses.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(rotation.x())));
        poses.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(rotation.y())));
        poses.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(rotation.z())));
        poses.scale(scale.x(), scale.y(), scale.z());
        // The body pose is popped before the straps, so each strap transform starts from the
        // caller's pose rather than the body's.
        BackpackRenderer renderer = CACHE.computeIfAbsent(color, BackpackRenderer::new);
        renderer.geometry(poses, collector, light, overlay, false);
        poses.popPose();
        // The same strap mesh is drawn for both sides; only the transform and the mirror flag
        // differ.
        for (var part : new BackpackTransforms.Part[] {
                BackpackTransforms.Part.LEFT_STRAP,
                BackpackTransforms.Part.RIGHT_STRAP
        }) {
            poses.pushPose();
            apply(poses, BackpackTransforms.get(part));
            renderer.straps(poses, collector, light, overlay,
                    BackpackTransforms.mirrored(part));
            poses.popPose();
        }
    }
    /**
     * Repeats the transform steps that onVillager applies to the body, in the same order.
     */
    private static void apply(PoseStack poses, PhonePose pose) {
        PhonePose.Vector offset = pose.offset();
        PhonePose.Vector rotation = pose.rotation();
        PhonePose.Vector scale = pose.scale();
        poses.translate(offset.x() / 16.0F, offset.y() / 16.0F,
                offset.z() / 16.0F);
        poses.mulPose(new Matrix4f().rotation(
                Axis.XP.rotationDegrees(rotation.x())));
        poses.mulPose(new Matrix4f().rotation(
                Axis.YP.rotationDegrees(rotation.y())));
        poses.mulPose(new Matrix4f().rotation(
                Axis.ZP.rotationDegrees(rotation.z())));
        poses.scale(scale.x(), scale.y(), scale.z());
    }
    private void straps(PoseStack poses, SubmitNodeCollector collector,
                        int light, int overlay, boolean mirror) {
        for (Group group : straps) {
            collector.submitCustomGeometry(poses,
                    RenderTypes.entityCutout(group.texture), (pose, buffer) -> {
                for (int i = 0; i < group.vertices.length; i++) {
                    // Mirroring flips X, so each quad's vertex order is reversed to keep its winding
                    float[] vertex = group.vertices[mirror
                            ? i / 4 * 4 + 3 - i % 4 : i];
                    // Both the position X and the normal X are negated.
                    buffer.addVertex(pose, mirror ? -vertex[0] : vertex[0],
                            vertex[1], vertex[2]).setColor(0xFFFFFFFF)
                            .setUv(vertex[3], vertex[4]).setOverlay(overlay)
                            .setLight(light).setNormal(pose,
                                    mirror ? -vertex[5] : vertex[5],
                                    vertex[6], vertex[7]);
                }
            });
        }
    }
    private void geometry(PoseStack poses, SubmitNodeCollector collector, int light, int overlay, boolean reflected) {
        for (Group group : groups) collector.submitCustomGeometry(poses, RenderTypes.entityCutout(group.texture), (pose, buffer) -> {
            for (int i = 0; i < group.vertices.length; i++) {
                // submit passes true because its Y scale of -1 also reverses each face's winding,
                // and the reversed vertex order makes up for it.
                int index = reflected ? i / 4 * 4 + 3 - i % 4 : i;
                float[] vertex = group.vertices[index];
                buffer.addVertex(pose, vertex[0], vertex[1], vertex[2])
                        .setColor(0xFFFFFFFF).setUv(vertex[3], vertex[4])
                        .setOverlay(overlay).setLight(light)
                        .setNormal(pose, vertex[5], vertex[6], vertex[7]);
            }
        });
    }
    /**
     * The model uses no data from the stack, so every stack renders the same geometry.
     */
    @Override public Void extractArgument(ItemStack stack) { return null; }
    @Override public void submit(Void argument, PoseStack poses, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outline) {
        poses.pushPose();
        // Moves to the block centre and flips Y before drawing the mesh.
        poses.translate(0.5, 0.5, 0.5);
        poses.scale(1, -1, 1);
        geometry(poses, collector, light, overlay, true);
        poses.popPose();
    }
    /**
     * Reports the corners of a fixed box, not one measured from the mesh: bit 0 picks X, bit 1 Y
     * and bit 2 Z, so i = 5 gives (0.9, 0.1, 0.8).
     */
    public void getExtents(Consumer<Vector3fc> output) {
        for (int i = 0; i < 8; i++) {
            output.accept(new Vector3f((i & 1) == 0 ? 0.1F : 0.9F,
                    (i & 2) == 0 ? 0.1F : 0.9F,
                    (i & 4) == 0 ? 0.2F : 0.8F));
        }
    }
}
