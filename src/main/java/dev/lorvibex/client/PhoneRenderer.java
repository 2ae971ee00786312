/*
 * Item model renderer for the phone. Construction reads a mesh file and a materials file from
 * client resources and builds textured quad groups, a screen quad copy with UVs scaled to 0..1 for
 * the per-language boot frame textures, and an eight-corner bounding box. Each submit draws the
 * mesh groups in order 0, the sampled boot frame at full brightness in order 1 when it is lit, and
 * translucent glass in order 2. The two screen layers are pushed slightly out along the vertex
 * normals so they sit above the body.
 */
package dev.lorvibex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import dev.lorvibex.fabric.LorviBex;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class PhoneRenderer implements SpecialModelRenderer<PhoneDisplay.Frame> {
	public record Unbaked(String color) implements SpecialModelRenderer.Unbaked<PhoneDisplay.Frame> {
		/**
		 * Reads a single color string, which picks the case texture as case_<color>.
		 */
		public static final MapCodec<Unbaked> CODEC = Codec.STRING.fieldOf("color").xmap(Unbaked::new, Unbaked::color);

		@Override
		public MapCodec<Unbaked> type() {
			return CODEC;
		}

		@Override
		public SpecialModelRenderer<PhoneDisplay.Frame> bake(BakingContext context) {
			// Each bake builds a new renderer and so reads both resource files again.
			return new PhoneRenderer(color);
		}
	}

	private final List<Group> groups;
	private final Vector3fc[] bounds;
	private final float[][] displayVertices;
	private final Identifier glass;
	private final Map<String, Identifier[]> displayFrames;

	/**
	 * Each vertex row holds eight floats: position x,y,z, texture u,v and normal x,y,z, as
	 * geometry reads them.
	 */
	private record Group(Identifier texture, float[][] vertices) {
	}

	private PhoneRenderer(String color) {
		// A missing resource throws from orElseThrow here rather than the IOException wrapper
		// below.
		Resource resource = Minecraft.getInstance().getResourceManager().getResource(LorviBex.id("phone/mesh.json")).orElseThrow();
		try (BufferedReader reader = resource.openAsReader()) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			JsonObject screen, mapping;
			try (BufferedReader metadata = Minecraft.getInstance().getResourceManager()
					.getResource(LorviBex.id("phone/materials.json")).orElseThrow().openAsReader()) {
				JsonObject material = JsonParser.parseReader(metadata).getAsJsonObject();
				screen = material.getAsJsonObject("screen");
				mapping = material.getAsJsonObject("material_mapping");
			}
			// The frame arrays are indexed by frame.index(), so the count must equal BOOT_TICKS
			// exactly.
			if (screen.get("frame_count").getAsInt() != PhoneDisplay.BOOT_TICKS) throw new IllegalStateException("Display frame count mismatch");
			JsonArray uv = screen.getAsJsonArray("uv_bounds");
			float u0 = uv.get(0).getAsFloat(), v0 = uv.get(1).getAsFloat(), u1 = uv.get(2).getAsFloat(), v1 = uv.get(3).getAsFloat();
			glass = texture(screen.get("glass_texture").getAsString());
			displayFrames = new HashMap<>();
			JsonObject prefixes = screen.getAsJsonObject("frame_prefixes");
			// A single frame_prefix is accepted and registered under en_us, the fallback language
			// in submit.
			if (prefixes == null) {
				prefixes = new JsonObject();
				prefixes.addProperty("en_us", screen.get("frame_prefix").getAsString());
			}
			for (Map.Entry<String, JsonElement> entry : prefixes.entrySet()) {
				Identifier[] frames = new Identifier[PhoneDisplay.BOOT_TICKS];
				for (int i = 0; i < frames.length; i++)
					frames[i] = texture(entry.getValue().getAsString() + String.format(Locale.ROOT, "%02d", i));
				displayFrames.put(entry.getKey(), frames);
			}
			groups = new ArrayList<>();
			float[][] panel = null;
			JsonArray materials = root.getAsJsonArray("materials");
			for (int i = 0; i < materials.size(); i++) {
				JsonArray source = materials.get(i).getAsJsonObject().getAsJsonArray("vertices");
				float[][] vertices = new float[source.size()][8];
				for (int v = 0; v < source.size(); v++) for (int a = 0; a < 8; a++) vertices[v][a] = source.get(v).getAsJsonArray().get(a).getAsFloat();
				String sourceName = materials.get(i).getAsJsonObject().get("source").getAsString();
				if (!mapping.has(sourceName)) throw new IllegalStateException("Unknown phone material: " + sourceName);
				String material = mapping.get(sourceName).getAsString();
				boolean display = material.equals("screen");
				// Case parts take their texture from the baked color, while other materials use
				// the mapped name directly.
				if (material.equals("case")) material = "case_" + color;
				// Each four vertices form one quad, so a group must be non-empty and a multiple of
				// four long.
				if (vertices.length == 0 || vertices.length % 4 != 0) throw new IllegalStateException("Invalid phone material geometry: " + sourceName);
				if (display) {
					// Flip the screen's V within its atlas region and keep a copy normalized to 0..1 for the frame textures
					panel = new float[vertices.length][8];
					for (int j = 0; j < vertices.length; j++) {
						// Example with v0=0.5 and v1=0.75: a V of 0.6 flips to 0.65, and the panel
						// copy then gets (0.65-0.5)/0.25 = 0.6. If several materials map to
						// screen, the last one sets the panel.
						vertices[j][4] = v0 + v1 - vertices[j][4];
						panel[j] = vertices[j].clone();
						panel[j][3] = (panel[j][3] - u0) / (u1 - u0);
						panel[j][4] = (panel[j][4] - v0) / (v1 - v0);
					}
				}
				groups.add(new Group(texture(material), vertices));
			}
			// At least one material must map to screen, or construction fails.
			displayVertices = Objects.requireNonNull(panel, "Screen mesh unavailable");
			JsonArray b = root.getAsJsonArray("bounds");
			bounds = new Vector3fc[8];
			// Bit 0 of i picks the x value, bit 1 the y value and bit 2 the z value from the first
			// or second bounds entry; i=5 takes x and z from the second and y from the first.
			for (int i = 0; i < 8; i++) bounds[i] = new Vector3f(b.get(i & 1).getAsJsonArray().get(0).getAsFloat(),
					b.get(i >> 1 & 1).getAsJsonArray().get(1).getAsFloat(), b.get(i >> 2 & 1).getAsJsonArray().get(2).getAsFloat());
		} catch (IOException e) {
			throw new IllegalStateException("Phone mesh unavailable", e);
		}
	}

	private static Identifier texture(String name) {
		return LorviBex.id("textures/entity/phone/" + name + ".png");
	}

	@Override
	public PhoneDisplay.Frame extractArgument(ItemStack stack) {
		return PhoneDisplay.sample(stack);
	}

	@Override
	public void submit(PhoneDisplay.Frame frame, PoseStack poses, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outline) {
		for (Group group : groups)
			geometry(poses, collector.order(0), RenderTypes.entityCutout(group.texture), group.vertices, light, overlay, 0.0F);

		// A null or unlit frame leaves out the display layer, while glass is still drawn.
		if (frame != null && frame.lit()) {
			Identifier[] frames = displayFrames.getOrDefault(Minecraft.getInstance().getLanguageManager().getSelected(),
					displayFrames.get("en_us"));
			geometry(poses, collector.order(1), RenderTypes.entityCutout(frames[frame.index()]), displayVertices,
					0x00F000F0, overlay, 0.0002F);
		}
		// The glass sits twice as far out as the frame layer so it covers it.
		geometry(poses, collector.order(2), RenderTypes.entityTranslucent(glass), displayVertices, light, overlay, 0.0004F);
	}

	private static void geometry(PoseStack poses, OrderedSubmitNodeCollector collector, RenderType type, float[][] vertices,
			int light, int overlay, float offset) {
		// Each position is moved by offset along its normal; with offset 0.0004 and normal
		// (0,0,1), z grows by 0.0004. The vertex color is white, and the normal is transformed by
		// the pose.
		collector.submitCustomGeometry(poses, type, (pose, buffer) -> {
			for (float[] v : vertices)
				buffer.addVertex(pose, v[0] + v[5] * offset, v[1] + v[6] * offset, v[2] + v[7] * offset)
						.setColor(-1).setUv(v[3], v[4]).setOverlay(overlay).setLight(light).setNormal(pose, v[5], v[6], v[7]);
		});
	}

	@Override
	public void getExtents(Consumer<Vector3fc> output) {
		// Reports all eight corners built in the constructor.
		for (Vector3fc v : bounds) output.accept(v);
	}
}
