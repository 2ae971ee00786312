// Stand-in for Minecraft's KeyboardHandler: plain, only what the mod calls (a clipboard kept in memory).
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) { clipboard = text; }
    public String getClipboard() { return clipboard; }
}
