// Stand-in for Minecraft's SpecialModelRenderer: plain, only what the mod calls.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import java.util.function.Consumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3fc;

public interface SpecialModelRenderer<T> {
    T extractArgument(ItemStack stack);

    void submit(T argument, PoseStack poses, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outline);

    void getExtents(Consumer<Vector3fc> output);

    interface Unbaked<T> {
        MapCodec<? extends Unbaked<T>> type();

        SpecialModelRenderer<T> bake(BakingContext context);
    }

    /**
     * Empty here, unlike Minecraft, whose baking context carries the entity model set.
     */
    record BakingContext() {}
}
