// Stand-in for Minecraft's VillagerRenderer: plain, only what the mod calls and its mixins target.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;

public class VillagerRenderer extends LivingEntityRenderer<Villager, VillagerRenderState, VillagerModel> {
    public VillagerRenderer(EntityRendererProvider.Context context) {
        // Adds no layers, unlike Minecraft, which draws profession clothing and held items through
        // layers.
        super(context, new VillagerModel(), Identifier.withDefaultNamespace("textures/entity/villager/villager.png"));
    }

    @Override
    public VillagerRenderState createRenderState() { return new VillagerRenderState(); }

    @Override
    public void extractRenderState(Villager entity, VillagerRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
    }
}
