// Stand-in for Minecraft's VillagerModel: plain, only what the mod calls.
package net.minecraft.client.model.npc;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

public class VillagerModel extends EntityModel<VillagerRenderState> {
}
