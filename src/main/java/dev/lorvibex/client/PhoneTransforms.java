/*
 * Supplies the phone item's pose for each display context. Defaults come from the bundled
 * phone/materials.json resource, and user overrides come from a JSON file in the config directory.
 * Every public method is synchronized on the class and runs the lazy load first, so no setup call
 * is needed. get merges an override over its default, adjust and reset edit the overrides and bump
 * a revision counter, save writes the overrides back, and override turns a pose into the
 * ItemTransform used for rendering.
 */
package dev.lorvibex.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.phone.PhonePose;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/** Client-side item display overrides for the phone, persisted as JSON in the config directory. */
public final class PhoneTransforms {
  /**
   * Order sets the tuning screen's cycling index, and each entry must appear under its serialized
   * name in the bundled display object or loading fails.
   */
  public static final ItemDisplayContext[] CONTEXTS =
      new ItemDisplayContext[] {
        ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
        ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
        ItemDisplayContext.GUI, ItemDisplayContext.GROUND, ItemDisplayContext.FIXED,
        ItemDisplayContext.HEAD
      };
  private static final Map<ItemDisplayContext, PhonePose> OVERRIDES =
      new EnumMap<>(ItemDisplayContext.class);
  private static final Map<ItemDisplayContext, PhonePose> DEFAULTS =
      new EnumMap<>(ItemDisplayContext.class);
  /**
   * Set only after the defaults load, so a failed resource read is retried on the next call, while
   * a rejected config file is not read again.
   */
  private static boolean loaded;
  private static long revision;

  private PhoneTransforms() {}

  private static Path path() {
    return FMLPaths.CONFIGDIR.get().resolve("lorvibex-phone-poses.json");
  }

  /**
   * Rejects null, which is what a missing key yields, and any array that does not hold exactly
   * three numbers.
   */
  private static PhonePose.Vector vector(JsonArray value) {
    if (value == null || value.size() != 3) throw new IllegalArgumentException("Invalid pose vector");
    return new PhonePose.Vector(value.get(0).getAsFloat(), value.get(1).getAsFloat(),
        value.get(2).getAsFloat());
  }

  private static PhonePose decode(JsonObject json) {
    return new PhonePose(vector(json.getAsJsonArray("rotation")),
        vector(json.getAsJsonArray("translation")), vector(json.getAsJsonArray("scale")));
  }

  private static JsonArray encode(PhonePose.Vector value) {
    JsonArray array = new JsonArray();
    array.add(value.x());
    array.add(value.y());
    array.add(value.z());
    return array;
  }

  private static JsonObject encode(PhonePose pose) {
    JsonObject object = new JsonObject();
    object.add("rotation", encode(pose.rotation()));
    object.add("translation", encode(pose.offset()));
    object.add("scale", encode(pose.scale()));
    return object;
  }

  private static void load() {
    if (loaded) return;
    try (var reader = Minecraft.getInstance().getResourceManager()
        .getResource(LorviBex.id("phone/materials.json")).orElseThrow().openAsReader()) {
      var display = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("display");
      for (var context : CONTEXTS) {
        DEFAULTS.put(context, decode(display.getAsJsonObject(context.getSerializedName())));
      }
    } catch (IOException | RuntimeException error) {
      // Missing defaults are fatal, since get would have nothing to fall back to.
      throw new IllegalStateException("Phone pose defaults unavailable", error);
    }
    if (Files.exists(path())) {
      try (var reader = Files.newBufferedReader(path())) {
        var root = JsonParser.parseReader(reader).getAsJsonObject();
        if (root.get("schema").getAsInt() != 1) throw new IllegalArgumentException("Unsupported pose schema");
        var display = root.getAsJsonObject("display");
        for (var context : CONTEXTS) {
          if (display.has(context.getSerializedName()))
            OVERRIDES.put(context, decode(display.getAsJsonObject(context.getSerializedName())));
        }
      } catch (IOException | RuntimeException error) {
        // One bad entry discards the whole file, including entries parsed before it.
        OVERRIDES.clear();
        LoggerFactory.getLogger("LorviBex").warn("Phone pose configuration ignored: {}", error.getMessage());
      }
    }
    loaded = true;
  }

  public static synchronized PhonePose get(ItemDisplayContext context) {
    load();
    return OVERRIDES.getOrDefault(context, DEFAULTS.get(context));
  }

  public static synchronized void adjust(ItemDisplayContext context, PhonePose.Group group,
      int axis, float delta) {
    // get loads first, so the step starts from the override if there is one, else from the
    // default.
    OVERRIDES.put(context, get(context).adjusted(group, axis, delta));
    revision++;
  }

  public static synchronized void reset(ItemDisplayContext context) {
    // Loading first stops a later lazy load from putting back the saved override just removed.
    load();
    OVERRIDES.remove(context);
    revision++;
  }

  public static synchronized long revision() { return revision; }

  public static synchronized ItemTransform override(ItemDisplayContext context) {
    load();
    // While the tuning screen shows, GUI rendering draws the phone with the pose of the context
    // being tuned.
    boolean preview = context == ItemDisplayContext.GUI
        && ClientPlatform.screen(Minecraft.getInstance()) instanceof PhoneTuningScreen;
    var target = preview ? ((PhoneTuningScreen) ClientPlatform.screen(Minecraft.getInstance())).context() : context;
    // Preview uses the merged pose so defaults show too; otherwise only a user override applies,
    // and null means there is none.
    var pose = preview ? get(target) : OVERRIDES.get(target);
    if (pose == null) return null;
    var r = pose.rotation();
    var t = pose.offset();
    var s = pose.scale();
    // Left-hand contexts preview mirrored: Y and Z rotation and X translation flip sign.
    boolean mirror = preview && target.leftHand();
    var rotation = new Vector3f(r.x(), mirror ? -r.y() : r.y(), mirror ? -r.z() : r.z());
    if (preview) {
      var view = ((PhoneTuningScreen) ClientPlatform.screen(Minecraft.getInstance())).previewView();
      float radiansPerDegree = (float) (Math.PI / 180.0);
      // Composes orbit pitch, then orbit yaw, then the pose rotation, and reads the result back as
      // XYZ Euler angles in radians, converted to degrees in place.
      new Quaternionf().rotateX(view.pitch() * radiansPerDegree).rotateY(view.yaw() * radiansPerDegree)
          .rotateXYZ(rotation.x * radiansPerDegree, rotation.y * radiansPerDegree, rotation.z * radiansPerDegree)
          .getEulerAnglesXYZ(rotation).mul(1 / radiansPerDegree);
    }
    // Offsets are in sixteenths of a block, so 8 becomes 0.5. In preview at zoom 1, offset and
    // scale are also multiplied by 4, giving 2.
    float previewScale = preview ? 4 * ((PhoneTuningScreen) ClientPlatform.screen(Minecraft.getInstance())).previewView().zoom() : 1;
    return new ItemTransform(rotation,
        new Vector3f((mirror ? -t.x() : t.x()) / 16 * previewScale, t.y() / 16 * previewScale, t.z() / 16 * previewScale),
        new Vector3f(s.x() * previewScale, s.y() * previewScale, s.z() * previewScale));
  }

  public static synchronized String displayJson() {
    load();
    JsonObject display = new JsonObject();
    for (var context : CONTEXTS) display.add(context.getSerializedName(), encode(get(context)));
    return new GsonBuilder().setPrettyPrinting().create().toJson(display);
  }

  public static synchronized void save() throws IOException {
    load();
    JsonObject root = new JsonObject();
    root.addProperty("schema", 1);
    JsonObject display = new JsonObject();
    OVERRIDES.forEach((context, pose) -> display.add(context.getSerializedName(), encode(pose)));
    root.add("display", display);
    Files.createDirectories(path().getParent());
    // Writing a sibling .tmp file and then moving it over the target means a failed write leaves
    // the previous config in place.
    var temporary = path().resolveSibling(path().getFileName() + ".tmp");
    Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(root) + "\n");
    Files.move(temporary, path(), StandardCopyOption.REPLACE_EXISTING);
  }
}
