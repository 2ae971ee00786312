package dev.lorvibex.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PhoneScreenVillagesTest extends PhoneScreenDriver {
    @Test
    void villagesListDetailRenameAndMap() {
        sellers(-3.5);
        // A second village, seen on a walk with the phone in hand.
        village(Map.of("mason", 3), 3, 300, 0);
        player.snapTo(300.5, ground(300, 0), 0.5, 0, 0);
        assertTrue(tickUntil(220, () -> screen.villageCount() == 2));
        player.snapTo(0.5, ground(0, 0), 0.5, 0, 0);
        press("Villages");
        // The sellers' village is centred on whichever of them was seen first.
        String home = labels().stream().filter(l -> l.startsWith("Village at ") && l.endsWith(", 0 · 2")).findFirst().orElseThrow();
        assertTrue(labels().contains("Village at 300, 0 · 3"));

        // A village's detail: stage and benefits (the tooltip tells more), census and the profession cards.
        press(home);
        List<String> texts = texts();
        assertTrue(texts.containsAll(List.of("Outpost · 0.0% discount, ×1.00 stock", "Residents", "Workers", "Farmer", "1  |  0 / 3", "Librarian", "1  |  0 / 2")), texts::toString);
        game.client.mouseMoved(100, 95);
        assertTrue(frame().tooltip.containsAll(List.of("2 professions, contribution 0", "No market charter yet")));
        game.client.mouseMoved(0, 0);
        press("Members");
        assertTrue(texts().containsAll(List.of("Villager", "2")));
        assertFalse(texts().contains("Farmer"));

        // Renaming: Escape leaves the box, Return saves once the server has the name.
        press("Rename");
        key(256);
        assertSame(screen, game.client.screen);
        assertTrue(labels().contains("Rename"));
        press("Rename");
        type("Oakvale");
        key(257);
        assertFalse(widget("Save").active);
        assertTrue(tickUntil(30, () -> labels().contains("Rename")));
        assertTrue(texts().contains("Oakvale"));

        // Map shows the village on the atlas.
        press("Map");
        assertEquals(PhoneScreen.Tab.ATLAS, screen.tab());
        assertEquals(home, "Village at " + (int) screen.atlasCenterX() + ", 0 · 2");
    }
}
