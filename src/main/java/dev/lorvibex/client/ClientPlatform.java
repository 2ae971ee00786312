package dev.lorvibex.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ClientPlatform {
	private ClientPlatform() {}

	/** Returns the screen on display, or null when none is. */
	public static Screen screen(Minecraft client) {
		return client.screen;
	}

	/** Shows the given screen; null closes the current one. */
	public static void setScreen(Minecraft client, Screen screen) {
		client.setScreen(screen);
	}
}
