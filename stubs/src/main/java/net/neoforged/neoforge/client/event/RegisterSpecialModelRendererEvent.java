// Stand-in for NeoForge's RegisterSpecialModelRendererEvent.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModLoader;

public class RegisterSpecialModelRendererEvent extends Event {
    public void register(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
        if (ModLoader.SPECIAL_MODELS.putIfAbsent(id, codec) != null) {
            throw new IllegalStateException("Special model registered twice: " + id);
        }
    }
}
