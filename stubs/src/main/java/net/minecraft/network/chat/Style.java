// Stand-in for Minecraft's Style: plain, only a text colour (null for the default).
package net.minecraft.network.chat;

public record Style(Integer color) {
	public static final Style EMPTY = new Style(null);
}
