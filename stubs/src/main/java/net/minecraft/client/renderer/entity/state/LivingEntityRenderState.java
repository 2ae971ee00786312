// Stand-in for Minecraft's LivingEntityRenderState: plain, only what the mod and the stand-in renderers use.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot, yRot, xRot;
    public float walkAnimationPos, walkAnimationSpeed;
    public boolean isBaby;
}
