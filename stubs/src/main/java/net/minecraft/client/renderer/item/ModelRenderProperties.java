// Stand-in for Minecraft's ModelRenderProperties: plain; the display transforms of an item model.
package net.minecraft.client.renderer.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Vector3f;

public record ModelRenderProperties(Map<ItemDisplayContext, ItemTransform> transforms) {
    /** Reads an optional "display" object: context name -> {rotation, translation (1/16 block), scale}. */
    static ModelRenderProperties fromJson(JsonObject display) {
        Map<ItemDisplayContext, ItemTransform> transforms = new EnumMap<>(ItemDisplayContext.class);
        for (ItemDisplayContext context : ItemDisplayContext.values()) {
            JsonObject t = display == null ? null : display.getAsJsonObject(context.getSerializedName());
            // Translation and scale are read unclamped here, unlike Minecraft's item transform
            // reader, which limits translation to ±5 blocks and scale to ±4.
            if (t != null) transforms.put(context, new ItemTransform(vector(t, "rotation", 0, 1), vector(t, "translation", 0, 16), vector(t, "scale", 1, 1)));
        }
        return new ModelRenderProperties(transforms);
    }

    private static Vector3f vector(JsonObject t, String key, float fallback, float divisor) {
        JsonArray a = t.getAsJsonArray(key);
        return a == null ? new Vector3f(fallback) : new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()).div(divisor);
    }

    public void applyToLayer(ItemStackRenderState.LayerRenderState layer, ItemDisplayContext context) {
        layer.setItemTransform(transforms.getOrDefault(context, ItemTransform.NO_TRANSFORM));
    }
}
