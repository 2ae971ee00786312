package dev.lorvibex.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.delivery.DeliveryPackets;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class PhoneScreenDeliveryTest extends PhoneScreenDriver {
    /** Puts the farmer's second offer (8 wheat for 3 emeralds), and the librarian's (8 books) if asked, into the cart. */
    void fillCart(boolean books) {
        sellers(-3.5);
        press("Offer 2");
        press("Add to cart");
        if (books) {
            press("Librarian");
            assertTrue(tickUntil(8, () -> librarian.getTradingPlayer() == player));
            game.tick(4);
            press("Offer 2");
            press("Add to cart");
        }
        press("Delivery");
        game.tick();
    }

    @Test
    void cartRowsAreEditedRemovedAndCleared() {
        fillCart(true);
        assertTrue(texts().containsAll(List.of("Wheat × 8", "Book × 8")));
        press("+");
        game.tick();
        assertTrue(texts().containsAll(List.of("Wheat × 16", "× 6")));
        press("-");
        game.tick();
        assertTrue(texts().contains("Wheat × 8"));
        // A typed quantity goes on Return; until then the order waits.
        click(widget("Quantity", 1).getX() + 2, widget("Quantity", 1).getY() + 2);
        key(259);
        type("5");
        game.tick();
        assertFalse(widget("Order").active);
        key(257);
        game.tick(2);
        assertTrue(texts().containsAll(List.of("Book × 40", "× 15")));
        assertTrue(widget("Order").active);
        // The colour cycles; a row goes with its ×, the rest with Clear (the server takes one request per 4 ticks).
        press("Blue");
        game.tick(3);
        assertTrue(labels().contains("Green"));
        press("×", 1);
        game.tick(3);
        assertFalse(texts().contains("Wheat × 8"));
        assertTrue(texts().contains("Book × 40"));
        press("Clear");
        game.tick(3);
        assertTrue(ClientDelivery.view.rows().isEmpty());
        assertFalse(widget("Order").active);
        assertTrue(texts().contains("Empty cart"), texts()::toString);
    }

    @Test
    void typedQuantityOutlastsVillagePacketsWhileAVillageIsFiltered() {
        fillCart(false);
        assertTrue(tickUntil(60, () -> screen.villageCount() == 1));
        press("Contacts");
        press("All villages");
        press("Delivery");
        click(widget("Quantity").getX() + 2, widget("Quantity").getY() + 2);
        key(259);
        type("7");
        // The directory watch sends the villages every 20 ticks while the phone is open.
        game.tick(45);
        assertTrue(widget("Quantity").isFocused());
        key(257);
        game.tick(2);
        assertTrue(texts().contains("Wheat × 56"), texts()::toString);
    }

    @Test
    void orderingSendsTheCourierWhichTheTabTracks() {
        fillCart(false);
        press("Order");
        game.tick();
        List<String> texts = texts();
        assertTrue(texts.contains("Delivery in transit"), texts::toString);
        assertTrue(texts.stream().anyMatch(t -> t.matches("Courier: [↑↗→↘↓↙←↖] \\d+")), texts::toString);
        assertEquals(61, player.getInventory().getItem(5).getCount());
        assertFalse(widget("Clear").active);

        // The arrow points where the courier is, from where the player faces (south, +Z, here).
        Identifier overworld = level.dimension().identifier();
        BlockPos at = player.blockPosition();
        assertEquals(List.of("↑ 10", "← 10", "↘ 14", "↔"), List.of(
                ClientDelivery.direction(view(overworld, at.offset(0, 0, 10))),
                ClientDelivery.direction(view(overworld, at.offset(10, 0, 0))),
                ClientDelivery.direction(view(overworld, at.offset(-10, 0, -10))),
                ClientDelivery.direction(view(Identifier.withDefaultNamespace("the_nether"), at))));

        // The backpack pose button shows only with the calibration controls on.
        assertFalse(visible("Backpack pose"));
        System.setProperty("lorvibex.calibration_controls", "true");
        try {
            press("Villages");
            press("Delivery");
            press("Backpack pose");
            assertInstanceOf(BackpackTuningScreen.class, game.client.screen);
        } finally {
            System.clearProperty("lorvibex.calibration_controls");
        }
    }

    DeliveryPackets.View view(Identifier dimension, BlockPos position) {
        return new DeliveryPackets.View(UUID.randomUUID(), List.of(), UUID.randomUUID(), "blue", "transit", dimension, position, true, true, false);
    }
}
