package dev.lorvibex.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.network.PhonePackets;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.PhoneItem;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class PhoneScreenContactsTest extends PhoneScreenDriver {
    @Test
    void selectingAContactDialsItAndItsOfferIsOrderedInTheChosenQuantity() {
        sellers(-3.5);
        press("Librarian");
        game.tick(3);
        assertNull(librarian.getTradingPlayer());
        assertTrue(texts().contains("Connecting..."));
        game.tick();
        assertSame(player, librarian.getTradingPlayer());
        game.tick();
        // The remote merchant's offers, its level and its xp (110 of 70..150 fills half the bar).
        assertTrue(texts().containsAll(List.of("Journeyman", "Emerald", "16 left", "Book", "12 left")));
        var fills = frame().drawn.stream().filter(d -> d.kind().equals("fill")).toList();
        var bar = fills.stream().filter(d -> d.color() == -5660800).findFirst().orElseThrow();
        var xp = fills.stream().filter(d -> d.color() == -10643119).findFirst().orElseThrow();
        assertEquals((bar.x1() - bar.x0()) / 2, xp.x1() - xp.x0());

        // Offer 2 sells 8 books for 3 emeralds, 12 in stock: the quantity stays in 1..12.
        press("Offer 2");
        press("+");
        press("+");
        press("−");
        assertEquals("2", box("Quantity").getValue());
        press("Max");
        assertEquals("12", box("Quantity").getValue());
        assertFalse(widget("+").active);
        assertEquals("Up to 12 now, 12 in stock Limited by the villager's stock", tooltipAt(widget("Max")));
        press("Quantity");
        key(259);
        key(259);
        type("99");
        game.tick();
        assertFalse(widget("Add to cart").active);
        key(259);
        key(259);
        type("5");
        game.tick();
        assertTrue(texts().contains("40 items for 15 Emerald"));
        press("Add to cart");
        game.tick(2);
        assertTrue(texts().contains("Added to cart"));
        assertEquals(5, ClientDelivery.view.rows().getFirst().quantity());
    }

    long shown(String label) { return labels().stream().filter(label::equals).count(); }

    @Test
    void theListSearchesPagesAndFiltersByVillage() {
        sellers(-3.5, IntStream.rangeClosed(1, 5).mapToObj(i -> new Contact(UUID.randomUUID(), "Extra " + i, Identifier.withDefaultNamespace("mason"), 3)).toArray(Contact[]::new));
        // Seven contacts, five a page: the arrows and the wheel over the list turn the page.
        assertEquals(List.of(1L, 1L, 0L), List.of(shown("Farmer"), shown("Extra 3"), shown("Extra 4")));
        press(">");
        assertEquals(List.of(0L, 1L, 1L), List.of(shown("Farmer"), shown("Extra 4"), shown("Extra 5")));
        assertFalse(widget(">").active);
        game.client.mouseScrolled(30, 150, 0, 1);
        assertEquals(1L, shown("Farmer"));
        // The search box (focused) matches names, professions and regions.
        type("LIBR");
        assertEquals(List.of(0L, 1L, 0L), List.of(shown("Farmer"), shown("Librarian"), shown("Extra 1")));
        for (int i = 0; i < 4; i++) key(259);
        type("mason");
        assertEquals(List.of(0L, 1L, 1L), List.of(shown("Farmer"), shown("Extra 1"), shown("Extra 5")));
        for (int i = 0; i < 5; i++) key(259);
        // The village filter keeps the members of the village the two villagers make; a second click shows all again.
        press("All villages");
        assertTrue(labels().stream().anyMatch(l -> l.startsWith("Village at")), labels()::toString);
        assertEquals(List.of(1L, 1L, 0L), List.of(shown("Farmer"), shown("Librarian"), shown("Extra 1")));
        press(labels().stream().filter(l -> l.startsWith("Village at")).findFirst().orElseThrow());
        assertEquals(1L, shown("Extra 1"));
    }

    @Test
    void renamingRemovingAndTheFeedbackLine() {
        sellers(-3.5);
        // The quote follows the payment the player carries: 9 emeralds buy 3 trades.
        press("Offer 2");
        player.getInventory().setItem(5, new ItemStack(Items.EMERALD, 9));
        game.tick();
        assertEquals("Up to 3 now, 12 in stock Limited by the payment you carry", tooltipAt(widget("Max")));
        press("Rename");
        type("Bob");
        key(257);
        // An order within 4 ticks of the rename is refused by the server.
        press("Add to cart");
        game.tick();
        assertTrue(texts().contains("The order was refused"));
        assertEquals("Bob", PhoneItem.data(player.getMainHandItem()).contacts().getFirst().name());
        assertEquals(List.of(1L, 0L), List.of(shown("Bob"), shown("Farmer")));
        // A notice ends a dial: the farmer fell asleep after the last directory said it was available.
        press("Librarian");
        game.tick(5);
        assertSame(player, librarian.getTradingPlayer());
        farmer.startSleeping(farmer.blockPosition());
        press("Bob");
        game.tick(5);
        assertTrue(texts().contains("The villager is unavailable"));
        assertFalse(texts().contains("Connecting..."));
        // Removing the librarian ends its call and drops it from the list.
        press("Librarian");
        game.tick(9);
        press("×", 1);
        game.tick();
        assertNull(librarian.getTradingPlayer());
        assertEquals(0L, shown("Librarian"));
        assertFalse(PhoneItem.data(player.getMainHandItem()).contains(librarian.getUUID()));
    }

    @Test
    void aDialNobodyAnswersGivesUpAfter220Ticks() {
        sellers(-3.5);
        press("Librarian");
        // Renaming at once makes the server drop the OPEN sent 5 ticks after the selection (4-tick limit).
        press("Rename");
        key(257);
        game.tick(217);
        assertTrue(texts().contains("Connecting..."));
        game.tick();
        assertTrue(texts().contains("The villager is unavailable"));
        assertNull(librarian.getTradingPlayer());
    }

    @Test
    void escapeOrPuttingThePhoneAwayClosesTheCallAndLoggingOutForgetsThePhone() {
        sellers(-3.5);
        List<PhonePackets.Request> requests = sent(PhonePackets.Request.TYPE);
        key(256);
        game.tick();
        assertNull(game.client.screen);
        assertEquals(List.of(PhonePackets.Action.CLOSE, PhonePackets.Action.UNWATCH), requests.stream().map(PhonePackets.Request::action).toList());
        assertNull(farmer.getTradingPlayer());
        assertSame(player.inventoryMenu, player.containerMenu);
        assertSame(game.client.player.inventoryMenu, game.client.player.containerMenu);

        open();
        press("Farmer");
        assertTrue(tickUntil(10, () -> farmer.getTradingPlayer() == player));
        requests.clear();
        player.getInventory().setSelectedSlot(1);
        game.tick(2);
        assertNull(game.client.screen);
        assertEquals(List.of(PhonePackets.Action.CLOSE, PhonePackets.Action.UNWATCH), requests.stream().map(PhonePackets.Request::action).toList());
        assertNull(farmer.getTradingPlayer());

        assertNotNull(ClientContacts.marker(farmer.getUUID()));
        assertNotNull(LorviBexClient.tradeContext);
        game.stop();
        game = null;
        assertNull(ClientContacts.marker(farmer.getUUID()));
        assertNull(LorviBexClient.tradeContext);
    }
}
