// Stand-in for Minecraft's SpecialModelWrapper: plain, only what the mod's mixin targets.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class SpecialModelWrapper<T> {
    private final SpecialModelRenderer<T> specialRenderer;
    private final ModelRenderProperties properties;

    public SpecialModelWrapper(SpecialModelRenderer<T> specialRenderer, ModelRenderProperties properties) {
        this.specialRenderer = specialRenderer;
        this.properties = properties;
    }

    public void update(ItemStackRenderState output, ItemStack item, ItemModelResolver resolver, ItemDisplayContext display,
            ClientLevel level, ItemOwner owner, int seedOffset) {
        output.appendModelIdentityElement(this);
        // Skips the foil check Minecraft makes here, so glinting stacks get no foil or animation
        // flag.
        ItemStackRenderState.LayerRenderState layer = output.newLayer();
        properties.applyToLayer(layer, display);
        T argument = specialRenderer.extractArgument(item);
        if (argument != null) output.appendModelIdentityElement(argument);
        layer.setupSpecialModel(specialRenderer, argument);
    }
}
