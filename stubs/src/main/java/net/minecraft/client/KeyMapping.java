// Stand-in for Minecraft's KeyMapping: plain, only what the mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.input.KeyEvent;

public class KeyMapping {
    public enum Category { INVENTORY }

    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int key;
    private int clicks;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        ALL.add(this);
    }

    public String getName() { return name; }
    public boolean matches(KeyEvent event) { return event.key() == key; }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** A key press with no screen open clicks every mapping bound to that key. */
    static void click(int key) { for (KeyMapping k : ALL) if (k.key == key) k.clicks++; }
}
