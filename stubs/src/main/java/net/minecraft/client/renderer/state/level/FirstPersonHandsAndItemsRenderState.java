// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState: plain, only what the mod calls.
package net.minecraft.client.renderer.state.level;

public class FirstPersonHandsAndItemsRenderState {
    public boolean isScoping;
}
