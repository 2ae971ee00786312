// Stand-in for Minecraft's PlayerRenderState: plain, only what the mod calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerRenderState {
    public AvatarRenderState avatarRenderState;
}
