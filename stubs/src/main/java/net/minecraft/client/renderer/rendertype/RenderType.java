// Stand-in for Minecraft's RenderType: plain, only what the mod calls; names the texture it draws with.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture, boolean translucent) {
}
