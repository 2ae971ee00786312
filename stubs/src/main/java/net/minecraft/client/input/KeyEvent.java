// Stand-in for Minecraft's KeyEvent: plain, only what the mod calls.
package net.minecraft.client.input;

/** key is the USB HID scancode: 40 Return, 41 Escape, 42 Backspace, 65 F8. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
