// Stand-in for Minecraft's MouseButtonInfo: plain, only what the mod calls.
package net.minecraft.client.input;

/** button: 0 left, 1 right, 2 middle; modifiers: bit 1 is Shift. */
public record MouseButtonInfo(int button, int modifiers) {
}
