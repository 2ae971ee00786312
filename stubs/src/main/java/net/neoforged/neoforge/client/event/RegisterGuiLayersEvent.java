// Stand-in for NeoForge's RegisterGuiLayersEvent: layers are kept in draw order in ModLoader.GUI_LAYERS.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModLoader;

public class RegisterGuiLayersEvent extends Event {
    public void registerBelow(Identifier other, Identifier id, BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer) {
        // Only the chat layer is seeded as an anchor here; NeoForge seeds every vanilla layer
        // before posting.
        if (!ModLoader.GUI_LAYERS.containsKey(other) || ModLoader.GUI_LAYERS.containsKey(id)) {
            throw new IllegalArgumentException("Cannot register layer " + id + " below " + other);
        }
        Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> layers = new LinkedHashMap<>(ModLoader.GUI_LAYERS);
        ModLoader.GUI_LAYERS.clear();
        layers.forEach((key, value) -> {
            if (key.equals(other)) {
                ModLoader.GUI_LAYERS.put(id, layer);
            }
            ModLoader.GUI_LAYERS.put(key, value);
        });
    }
}
