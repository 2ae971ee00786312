/*
 * Drives a static power state for the held phone: open starts BOOTING, tick advances elapsed until
 * BOOT_TICKS and then shows the pending screen, show jumps straight to ON, and clear returns to
 * OFF. Renderers call sample and lift with a stack, and matches ties the state to a phone by its
 * data id, or to the exact stack captured at open when the data is absent. tick switches the
 * display off when the phone leaves both hands, the player dies, or another screen takes over.
 */
package dev.lorvibex.client;

import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.phone.PhoneItem;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/** Presents a phone as a transient display without mutating the item stack. */
public final class PhoneDisplay {
    public static final int BOOT_TICKS = 24;

    /**
     * An index of -1 means dark, and 0..BOOT_TICKS-1 are boot frames. The constructor rejects
     * anything else.
     */
    public record Frame(int index) {
        public static final Frame OFF = new Frame(-1);
        public Frame {
            if (index < -1 || index >= BOOT_TICKS) throw new IllegalArgumentException("Invalid display frame");
        }
        public boolean lit() { return index >= 0; }
    }

    private enum Power { OFF, BOOTING, ON }
    private static Power power = Power.OFF;
    private static UUID phone;
    private static ItemStack initialStack = ItemStack.EMPTY;
    private static PhoneScreen pending;
    private static int elapsed;
    private PhoneDisplay() {}

    private static boolean matches(ItemStack stack) {
        if (!(stack.getItem() instanceof PhoneItem) || power == Power.OFF) return false;
        PhoneData data = stack.get(LorviBex.PHONE_DATA);
        // A stack without PHONE_DATA matches only by identity with the stack captured at open.
        return data != null ? data.id().equals(phone) : stack == initialStack;
    }

    public static Frame sample(ItemStack stack) {
        // While ON this is always the last frame. While booting, elapsed is capped at that frame.
        return !matches(stack) ? Frame.OFF : new Frame(power == Power.ON ? BOOT_TICKS - 1 : Math.min(BOOT_TICKS - 1, elapsed));
    }

    public static boolean booting() { return power == Power.BOOTING; }
    /**
     * Rises from 0 to 1 over the first 8 ticks. show sets elapsed to BOOT_TICKS, so a shown phone
     * is fully lifted.
     */
    public static float lift(ItemStack stack) { return matches(stack) ? Math.min(1F, elapsed / 8F) : 0F; }
    static void open(Minecraft client, PhoneScreen screen) {
        if (client.player == null || LorviBexClient.tuning(ClientPlatform.screen(client))) return;
        if (ClientPlatform.screen(client) == screen) { show(screen); return; }
        // Opening the same phone again during boot only swaps the pending screen, and the boot
        // keeps counting.
        if (power == Power.BOOTING && screen.phoneId().equals(phone)) { pending = screen; return; }
        // The stack captured here is replaced by a stack in either hand whose phone id matches.
        clear(); phone = screen.phoneId(); pending = screen; initialStack = PhoneItem.held(client.player); power = Power.BOOTING;
        for (ItemStack stack : new ItemStack[]{client.player.getMainHandItem(), client.player.getOffhandItem()}) {
            PhoneData data = stack.get(LorviBex.PHONE_DATA);
            if (data != null && data.id().equals(phone)) { initialStack = stack; break; }
        }
    }
    static void show(PhoneScreen screen) { phone = screen.phoneId(); power = Power.ON; elapsed = BOOT_TICKS; pending = null; }
    static void tick(Minecraft client) {
        if (power == Power.OFF) return;
        if (client.player == null || !client.player.isAlive() || !(matches(client.player.getMainHandItem()) || matches(client.player.getOffhandItem()))) { clear(); return; }
        Screen current = ClientPlatform.screen(client);
        if (power == Power.BOOTING) {
            // Any screen that appears during the boot cancels it.
            if (current != null) { clear(); return; }
            if (++elapsed >= BOOT_TICKS) { PhoneScreen screen = pending; show(screen); ClientPlatform.setScreen(client, screen); }
        } else if (!(current instanceof PhoneScreen screen && screen.phoneId().equals(phone)) && !LorviBexClient.tuning(current)) {
                clear();
        }
    }

    static void clear() { power = Power.OFF; phone = null; initialStack = ItemStack.EMPTY; pending = null; elapsed = 0; }
}
