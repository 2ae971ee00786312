// Stand-in for Minecraft's MouseButtonInfo: plain, only what the mod calls.
package net.minecraft.client.input;

/** button: 1 left, 2 middle, 3 right; modifiers: bit 1 is Shift. */
public record MouseButtonInfo(int button, int modifiers) {
}
