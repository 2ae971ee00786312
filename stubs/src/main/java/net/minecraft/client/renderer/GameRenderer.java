// Stand-in for Minecraft's GameRenderer: plain, only what the mod calls (the main render target holding the last frame).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
    private final RenderTarget mainRenderTarget = new RenderTarget();

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
}
