// Stand-in for Minecraft's ItemModelResolver: plain; loads assets/<ns>/items/<name>.json, bakes special models only.
package net.minecraft.client.renderer.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModLoader;

public class ItemModelResolver {
    private final Map<Item, Optional<SpecialModelWrapper<?>>> models = new HashMap<>();

    /** Items without a model definition, or with a non-special one, leave the state empty. */
    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, ItemDisplayContext context, ClientLevel level,
            ItemOwner owner, int seed) {
        output.clear();
        if (stack.isEmpty()) return;
        output.displayContext = context;
        // Models are found by the item's registry name and cached per Item, unlike Minecraft,
        // which reads the stack's item_model component and takes baked models from the model
        // manager.
        models.computeIfAbsent(stack.getItem(), ItemModelResolver::load).ifPresent(m -> m.update(output, stack, this, context, level, owner, seed));
    }

    /** The special model's Unbaked comes from the codec registered for its type; the "base" model gives the display transforms. */
    private static Optional<SpecialModelWrapper<?>> load(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        JsonObject definition = json(Identifier.fromNamespaceAndPath(id.getNamespace(), "items/" + id.getPath() + ".json"));
        if (definition == null) return Optional.empty();
        JsonObject model = definition.getAsJsonObject("model");
        if (!"minecraft:special".equals(model.get("type").getAsString())) return Optional.empty();
        JsonObject special = model.getAsJsonObject("model");
        var codec = ModLoader.SPECIAL_MODELS.get(Identifier.tryParse(special.get("type").getAsString()));
        if (codec == null) throw new IllegalStateException("Unknown special model type " + special.get("type") + " for " + id);
        SpecialModelRenderer.Unbaked<?> unbaked = codec.codec().parse(JsonOps.INSTANCE, special).getOrThrow();
        JsonObject base = null;
        if (model.has("base")) {
            Identifier baseId = Identifier.tryParse(model.get("base").getAsString());
            base = json(Identifier.fromNamespaceAndPath(baseId.getNamespace(), "models/" + baseId.getPath() + ".json"));
        }
        return Optional.of(new SpecialModelWrapper<>(unbaked.bake(new SpecialModelRenderer.BakingContext()),
                ModelRenderProperties.fromJson(base == null ? null : base.getAsJsonObject("display"))));
    }

    private static JsonObject json(Identifier file) {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(file);
        if (resource.isEmpty()) return null;
        try (Reader reader = resource.get().openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
