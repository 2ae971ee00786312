/*
 * Holds the client-side backpack poses: one pose for the bag, and one pose plus a mirror flag for
 * each strap. The bundled preset resource supplies the defaults, and a JSON file in the config
 * directory is overlaid on them the first time get() runs. The pose and flip accessors and editors
 * call get() first, so the file's overrides are in place before anything is read or changed. Edits
 * act on the selected part and bump a revision counter that callers can poll to notice changes.
 * json() writes the same schema the loader reads, and save() persists it through a temporary file.
 */
package dev.lorvibex.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lorvibex.phone.PhonePose;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.LoggerFactory;

public final class BackpackTransforms {
	/**
	 * Parsed once during class initialisation. A missing resource or a schema other than 1 throws
	 * here, so the class fails to initialise instead of falling back to anything.
	 */
	private static final JsonObject PRESET = preset();
	private static final PhonePose DEFAULT = decode(PRESET);
	/**
	 * Null means the config file has not been read yet. The first get() call fills it.
	 */
	private static PhonePose current;
	/**
	 * Incremented by every edit and never persisted, so it only orders changes within one run.
	 */
	private static long revision;

	private static JsonObject preset() {
		try (var stream = BackpackTransforms.class.getResourceAsStream("/assets/lorvibex/backpack/default-poses.json")) {
			if (stream == null) {
				throw new IllegalStateException("Missing release backpack preset");
			}
			var parsed = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
			if (parsed.get("schema").getAsInt() != 1) {
				throw new IllegalArgumentException("Invalid release preset");
			}
			return parsed;
		} catch (IOException error) {
			throw new UncheckedIOException(error);
		}
	}

	public static long revision() {
		return revision;
	}

	public enum Part {
		BAG,
		LEFT_STRAP,
		RIGHT_STRAP
	}

	private static Part selected = Part.BAG;
	/**
	 * Holds only the straps that have overrides. A strap with no entry falls back to the preset's
	 * pose, and likewise its flip falls back to the preset's flag.
	 */
	private static final EnumMap<Part, PhonePose> straps = new EnumMap<>(Part.class);
	private static final EnumMap<Part, Boolean> flips = new EnumMap<>(Part.class);
	private BackpackTransforms() {}

	private static Path path() {
		return FMLPaths.CONFIGDIR.get().resolve("lorvibex-backpack-pose.json");
	}

	private static PhonePose.Vector vector(JsonArray array) {
		// A vector must have exactly three numbers; for example, [0, 90] is rejected.
		if (array == null || array.size() != 3) {
			throw new IllegalArgumentException("Invalid backpack vector");
		}
		return new PhonePose.Vector(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
	}

	public static PhonePose get() {
		if (current == null) {
			// DEFAULT is set before the file is touched, so a missing file simply leaves the
			// preset in effect.
			current = DEFAULT;
			if (Files.exists(path())) {
				try (var reader = Files.newBufferedReader(path())) {
					var root = JsonParser.parseReader(reader).getAsJsonObject();
					if (root.get("schema").getAsInt() != 1) {
						throw new IllegalArgumentException("Invalid schema");
					}
					current = decode(root);
					var parts = root.getAsJsonObject("straps");
					if (parts != null) {
						for (var part : Part.values()) {
							// The bag is skipped because its pose lives in the root's
							// rotation/translation/scale fields, not under "straps".
							if (part != Part.BAG && parts.has(part.name())) {
								var object = parts.getAsJsonObject(part.name());
								straps.put(part, decode(object));
								if (object.has("flip")) {
									flips.put(part, decodeFlip(object.get("flip")));
								}
							}
						}
					}
				} catch (IOException | RuntimeException error) {
					// Any failure (I/O, bad JSON, wrong schema, malformed vector or flip) drops
					// everything loaded so far, including strap entries already stored. A
					// half-read file therefore never mixes with the defaults, and the error is
					// only logged.
					current = DEFAULT;
					straps.clear();
					flips.clear();
					LoggerFactory.getLogger("LorviBex").warn("Backpack pose configuration ignored: {}", error.getMessage());
				}
			}
		}
		return current;
	}

	private static boolean decodeFlip(JsonElement value) {
		// Only a real JSON boolean is accepted; a string such as "true" throws.
		if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
			throw new IllegalArgumentException("Invalid strap flip");
		}
		return value.getAsBoolean();
	}

	public static boolean mirrored(Part part) {
		get();
		// The fallback argument is evaluated eagerly on every call, so the preset must define a
		// flip for every strap even when an override exists.
		return part != Part.BAG && flips.getOrDefault(part,
			PRESET.getAsJsonObject("straps").getAsJsonObject(part.name()).get("flip").getAsBoolean());
	}

	public static void toggleFlip(Part part) {
		if (part == Part.BAG) {
			throw new IllegalArgumentException("Flip requires a strap");
		}
		// Stores the negation of the effective value. If the preset says true and there is no
		// override, the first toggle stores false.
		flips.put(part, !mirrored(part));
		revision++;
	}

	public static Part selected() {
		return selected;
	}

	public static void select(Part part) {
		selected = part;
	}

	private static PhonePose strapDefault(Part part) {
		return decode(PRESET.getAsJsonObject("straps").getAsJsonObject(part.name()));
	}

	public static PhonePose get(Part part) {
		get();
		// strapDefault is decoded on every call, even when an override exists. The bag reads
		// current directly.
		return part == Part.BAG ? current : straps.getOrDefault(part, strapDefault(part));
	}

	public static void adjust(PhonePose.Group group, int axis, float delta) {
		if (selected == Part.BAG) {
			// get() is called before overwriting, so the lazy load cannot later replace this edit
			// with file values.
			current = get().adjusted(group, axis, delta);
		} else {
			// The first edit of a strap starts from its effective pose (override or preset) and
			// creates an override entry.
			straps.put(selected, get(selected).adjusted(group, axis, delta));
		}
		revision++;
	}

	public static void reset() {
		get();
		if (selected == Part.BAG) {
			current = DEFAULT;
		} else {
			// For a strap, both the pose and the flip overrides are dropped, so both revert to the
			// preset.
			straps.remove(selected);
			flips.remove(selected);
		}
		revision++;
	}

	private static JsonArray encode(PhonePose.Vector value) {
		var array = new JsonArray();
		array.add(value.x());
		array.add(value.y());
		array.add(value.z());
		return array;
	}

	private static JsonObject encode(PhonePose pose) {
		var object = new JsonObject();
		object.add("rotation", encode(pose.rotation()));
		// The offset is written under "translation" to match the key decode reads.
		object.add("translation", encode(pose.offset()));
		object.add("scale", encode(pose.scale()));
		return object;
	}

	private static PhonePose decode(JsonObject object) {
		return new PhonePose(
			vector(object.getAsJsonArray("rotation")),
			vector(object.getAsJsonArray("translation")),
			vector(object.getAsJsonArray("scale")));
	}

	/**
	 * Every strap is written with its effective pose and flip, including the defaults, so the
	 * output fully specifies the state.
	 */
	public static String json() {
		var root = encode(get());
		root.addProperty("schema", 1);
		var parts = new JsonObject();
		for (var part : Part.values()) {
			if (part != Part.BAG) {
				var object = encode(get(part));
				object.addProperty("flip", mirrored(part));
				parts.add(part.name(), object);
			}
		}
		root.add("straps", parts);
		return new GsonBuilder().setPrettyPrinting().create().toJson(root);
	}

	public static void save() throws IOException {
		Files.createDirectories(path().getParent());
		// Writing goes to a ".tmp" sibling first. If the write fails, the existing config file is
		// left untouched; only a complete file is moved over it.
		var temp = path().resolveSibling(path().getFileName() + ".tmp");
		Files.writeString(temp, json() + "\n");
		Files.move(temp, path(), StandardCopyOption.REPLACE_EXISTING);
	}
}
