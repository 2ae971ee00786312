/*
 * Draws the mod's phone and backpack items through one custom NeoForge item renderer, which
 * resolves each item to a LegacyModel the first time it is used. install attaches a shared
 * renderer to every item in PHONES and BACKPACKS, and that renderer forwards to render. render
 * looks up or bakes a model by item registry id and caches it in BAKED until clear empties the
 * cache. Baking reads the item's JSON definition, picks a codec from ID_MAPPER by its type field,
 * then decodes and bakes it.
 */
package dev.lorvibex.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import dev.lorvibex.fabric.LorviBex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

public final class LegacyModels {
    /**
     * Keys are the type ids written in item definitions; a type must be registered here before its
     * item first renders, or baking fails.
     */
    public static final Map<ResourceLocation, MapCodec<? extends LegacyModel.Unbaked>> ID_MAPPER = new HashMap<>();
    /**
     * Keyed by item registry id; after clear, the next render of each item reads and bakes its
     * definition again.
     */
    private static final Map<ResourceLocation, LegacyModel<?>> BAKED = new HashMap<>();
    private LegacyModels() {
    }

    public static void clear() {
        BAKED.clear();
    }

    private static LegacyModel<?> bake(final ResourceLocation id) {
        final Minecraft minecraft = Minecraft.getInstance();
        // For item id ns:foo this reads ns:items/foo.json; a missing resource throws
        // NoSuchElementException from orElseThrow, which is not caught here.
        try (BufferedReader reader = minecraft.getResourceManager()
                .getResource(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "items/" + id.getPath() + ".json"))
                .orElseThrow()
                .openAsReader()) {
            // Expects the shape {"model": {"model": {"type": ...}}}; the whole inner object, type
            // included, is handed to the codec.
            final JsonObject definition = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("model").getAsJsonObject("model");
            // An unregistered type fails with a NullPointerException carrying this message;
            // getOrThrow throws when the decoded fields do not fit the codec.
            return Objects.requireNonNull(ID_MAPPER.get(ResourceLocation.parse(definition.get("type").getAsString())), "Unknown prototype renderer")
                    .codec()
                    .parse(JsonOps.INSTANCE, definition)
                    .getOrThrow()
                    .bake(minecraft.getEntityModels());
        } catch (IOException e) {
            // Wrapped unchecked because a computeIfAbsent mapping function cannot throw a checked
            // exception.
            throw new UncheckedIOException(e);
        }
    }

    public static void render(final ItemStack stack, final ItemDisplayContext display, final PoseStack poses, final MultiBufferSource buffers, final int light, final int overlay) {
        // With the raw type, extractArgument's result can go back into render without a wildcard
        // capture. If baking throws, HashMap stores nothing, so the next render tries again.
        final LegacyModel renderer = BAKED.computeIfAbsent(BuiltInRegistries.ITEM.getKey(stack.getItem()), LegacyModels::bake);
        renderer.render(renderer.extractArgument(stack), display, poses, buffers, light, overlay, stack.hasFoil());
    }

    public static void install(final IEventBus bus) {
        bus.addListener((RegisterClientExtensionsEvent event) -> {
            final Minecraft mc = Minecraft.getInstance();
            // One renderer instance serves every registered item, since all per-item state lives
            // in BAKED.
            final BlockEntityWithoutLevelRenderer renderer = new BlockEntityWithoutLevelRenderer(mc.getBlockEntityRenderDispatcher(), mc.getEntityModels()) {
                @Override
                public void renderByItem(ItemStack stack, ItemDisplayContext display, PoseStack pose, MultiBufferSource buffer, int packedLight, int packedOverlay) {
                    LegacyModels.render(stack, display, pose, buffer, packedLight, packedOverlay);
                }
            };
            final IClientItemExtensions extension = new IClientItemExtensions() {
                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    return renderer;
                }
            };
            // Both maps' values are cast to Item so the streams can be joined and all items get
            // the same extension.
            for (final Item item : Stream.concat(LorviBex.PHONES.values().stream().map(i -> (Item) i), LorviBex.BACKPACKS.values().stream().map(i -> (Item) i)).toList()) {
                event.registerItem(extension, item);
            }
        });
    }
}
