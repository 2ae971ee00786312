// Stand-in for Minecraft's VillagerRenderState: plain, only what the mod calls.
package net.minecraft.client.renderer.entity.state;

public class VillagerRenderState extends LivingEntityRenderState {
}
