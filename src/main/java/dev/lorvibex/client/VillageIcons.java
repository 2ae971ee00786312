/*
 * Draws village icons for the phone GUI: a label for a village, a profession portrait, and a small
 * live entity model. Entities are built once per kind and cached until the client level changes.
 * Kinds that yield no living entity are drawn as a name tag item.
 */
package dev.lorvibex.client;

import dev.lorvibex.phone.Contact;
import dev.lorvibex.village.VillageSnapshot;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class VillageIcons {
  private final PhoneGui.Portraits professions = new PhoneGui.Portraits();
  private final Map<String, Entity> entities = new HashMap<>();
  private ClientLevel level;

  /**
   * Unnamed villages get a translated label filled with their center's X and Z.
   */
  static Component label(VillageSnapshot village) { return village.name().isEmpty() ? Component.translatable("lorvibex.village.name", village.center().getX(), village.center().getZ()) : Component.literal(village.name()); }

  void profession(GuiGraphicsExtractor g, String job, int x, int y, int size) {
    // A name-based UUID maps each job to the same portrait every time without storing one.
    UUID id = UUID.nameUUIDFromBytes(("village_profession:" + job).getBytes(StandardCharsets.UTF_8));
    professions.draw(g, new Contact(id, "", Identifier.withDefaultNamespace(job), 5), x, y, size, PhoneGui.PAPER, false);
  }

  void entity(GuiGraphicsExtractor g, String kind, int x, int y, int size) {
    var mc = Minecraft.getInstance();
    if (mc.level == null) return;
    // Cached entities belong to the level they were created in, so the cache is emptied when the
    // level changes.
    if (level != mc.level) { entities.clear(); level = mc.level; }
    Entity entity = entities.computeIfAbsent(kind, key -> {
      boolean baby = key.endsWith("#baby");
      // A five-character #baby suffix is cut off, so minecraft:cow#baby parses as minecraft:cow
      // and later gets a negative age so it renders as a baby.
      Identifier id = Identifier.tryParse(baby ? key.substring(0, key.length() - 5) : key);
      // Returning null stores nothing, so an unknown kind is parsed again on the next call.
      if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
      Entity created = BuiltInRegistries.ENTITY_TYPE.getValue(id).create(mc.level, EntitySpawnReason.COMMAND);
      if (created != null) {
        // Negative ids, -1000 for the first cached entity and -1001 for the next, keep the cached
        // icons from sharing an id.
        created.setId(-1000 - entities.size());
        created.setUUID(UUID.nameUUIDFromBytes(("village_icon:" + key).getBytes(StandardCharsets.UTF_8)));
        if (baby && created instanceof AgeableMob child) child.setAge(-24_000);
      }
      return created;
    });
    PhoneGui.inset(g, x, y, size, size, 0xFFC4CAB2);
    if (entity instanceof LivingEntity living) {
      EntityRenderState state = mc.getEntityRenderDispatcher().getRenderer(entity).createRenderState(entity, 0);
      state.shadowPieces.clear(); state.outlineColor = 0;
      if (state instanceof LivingEntityRenderState pose) {
        pose.bodyRot = 180; pose.yRot = 0; pose.xRot = 0; pose.walkAnimationPos = 0; pose.walkAnimationSpeed = 0;
      }
      // The model is scaled to 81 percent of the box, offset by eye height, and clipped to the box
      // inside a one-pixel border.
      g.entity(state, size * .81f, new Vector3f(0, living.getEyeHeight(), 0),
          new Quaternionf().rotateZ((float) Math.PI), new Quaternionf(), x + 1, y + 1, x + size - 1, y + size - 1);
      g.nextStratum();
    } else {
      g.fakeItem(new ItemStack(Items.NAME_TAG), x, y);
    }
  }
}
