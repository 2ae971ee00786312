package dev.lorvibex.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvibex.GameTest;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.phone.PhoneStorage;
import dev.lorvibex.trade.VillagerIndex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterEach;

/** Opens the phone screen as the program does and drives it with clicks, wheel and keys. */
abstract class PhoneScreenDriver extends GameTest {
    PhoneScreen screen;
    Villager farmer, librarian;

    private final List<Runnable> restore = new ArrayList<>();

    /** Records the payloads of the type that reach the server from now on (decoded, before they are handled). */
    @SuppressWarnings("unchecked")
    <T extends CustomPacketPayload> List<T> sent(CustomPacketPayload.Type<T> type) {
        var payload = (PayloadRegistrar.Payload<T>) PayloadRegistrar.PAYLOADS.get(type.id());
        var handler = payload.handler;
        List<T> seen = new ArrayList<>();
        payload.handler = (packet, context) -> { seen.add(packet); handler.accept(packet, context); };
        restore.add(() -> payload.handler = handler);
        return seen;
    }

    @AfterEach void restoreHandlers() { restore.forEach(Runnable::run); }

    /** A phone with a journeyman farmer by the player and a librarian (110 xp) at x as its first contacts, open on the farmer's offers. */
    void sellers(double librarianX, Contact... extra) {
        phone("red");
        player.getInventory().setItem(5, new ItemStack(Items.EMERALD, 64));
        farmer = villager("farmer", 3, 2.5, 0.5);
        librarian = villager("librarian", 3, librarianX, 0.5);
        librarian.setVillagerXp(110);
        contacts(farmer, librarian);
        for (Contact contact : extra) contacts(contact);
        open();
        // The screen dials the first reachable contact by itself.
        assertTrue(tickUntil(30, () -> farmer.getTradingPlayer() == player));
        game.tick(2);
    }

    /** Villagers as contacts of the held phone, as the register button leaves them. */
    void contacts(Villager... villagers) {
        for (Villager v : villagers) {
            contacts(new Contact(v.getUUID(), "", v.getVillagerData().profession().unwrapKey().orElseThrow().identifier(),
                    v.getVillagerData().level(), v.getVillagerData().type().unwrapKey().orElseThrow().identifier()));
            VillagerIndex.get(game.server).register(v);
        }
    }

    void contacts(Contact contact) {
        ItemStack stack = player.getMainHandItem();
        PhoneStorage.write(stack, PhoneItem.data(stack).add(contact));
    }

    PhoneScreen open() { return screen = Objects.requireNonNull(openPhone()); }

    AbstractWidget widget(String label) { return widget(label, 0); }

    /** The visible widget with that label, the n-th (from 0) when several have it. */
    AbstractWidget widget(String label, int n) {
        return screen.children().stream().filter(w -> w.visible && w.getMessage().getString().equals(label)).skip(n).findFirst()
                .orElseThrow(() -> new AssertionError("no " + label + " in " + labels()));
    }

    boolean visible(String label) { return screen.children().stream().anyMatch(w -> w.visible && w.getMessage().getString().equals(label)); }

    EditBox box(String label) { return (EditBox) widget(label); }

    List<String> labels() { return screen.children().stream().map(w -> w.getMessage().getString()).toList(); }

    /** Clicks the widget, then a tick passes (as between a player's clicks). */
    void press(String label) { press(label, 0); }

    void press(String label, int n) {
        AbstractWidget w = widget(label, n);
        click(w.getX() + 2, w.getY() + 2);
        game.tick();
    }

    boolean click(double x, double y) {
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
        boolean taken = game.client.mouseClicked(event, false);
        game.client.mouseReleased(event);
        return taken;
    }

    void type(String text) { text.chars().forEach(c -> game.client.charTyped((char) c)); }

    void key(int key) { game.client.keyPressed(new KeyEvent(key, 0, 0)); }

    /** The texts a new frame draws, in drawing order. */
    List<String> texts() { return frame().drawn.stream().filter(d -> d.kind().equals("text")).map(GuiGraphicsExtractor.Drawn::text).toList(); }

    private int frames;

    GuiGraphicsExtractor frame() {
        GuiGraphicsExtractor frame = game.client.extractFrame();
        // -Dlorvibex.shots=<dir> keeps each frame as <dir>/screenshots/<test class>-<n>-<tab>.png, to look at.
        String shots = System.getProperty("lorvibex.shots");
        if (shots != null) Screenshot.grab(new File(shots), getClass().getSimpleName() + "-" + ++frames + "-" + screen.tab() + ".png",
                game.client.gameRenderer.mainRenderTarget(), 1, c -> {});
        return frame;
    }

    String tooltipAt(AbstractWidget w) {
        game.client.mouseMoved(w.getX() + 2, w.getY() + 2);
        List<String> tip = frame().tooltip;
        game.client.mouseMoved(0, 0);
        return tip == null ? "" : String.join(" ", tip);
    }
}
