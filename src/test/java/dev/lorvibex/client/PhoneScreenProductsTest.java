package dev.lorvibex.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.junit.jupiter.api.Test;

class PhoneScreenProductsTest extends PhoneScreenDriver {
    @Test
    void productsSearchSortFilterAndOpenTheirSeller() {
        // The librarian lives out of reach (unloaded, outside the player's village) yet still sells.
        sellers(300.5);
        press("Products");
        assertEquals(List.of("Book", "Emerald", "Emerald", "Wheat"), screen.productNames());
        assertTrue(texts().contains("4 products, page 1 of 1"));
        // Sorted by price (payment item, then count), stock (most first), seller, then name again.
        press("Sort: Name");
        assertEquals(List.of("Emerald", "Book", "Wheat", "Emerald"), screen.productNames());
        press("Sort: Price");
        assertEquals(List.of("Emerald", "Emerald", "Book", "Wheat"), screen.productNames());
        press("Sort: Stock");
        assertEquals(List.of("Emerald", "Wheat", "Book", "Emerald"), screen.productNames());
        press("Sort: Seller");
        assertEquals(List.of("Book", "Emerald", "Emerald", "Wheat"), screen.productNames());
        // The search matches what is sold and what it costs.
        type("wheat");
        assertEquals(List.of("Emerald", "Wheat"), screen.productNames());
        for (int i = 0; i < 5; i++) key(259);
        press("All villages");
        assertEquals(List.of("Emerald", "Wheat"), screen.productNames());
        press(labels().stream().filter(l -> l.startsWith("Village at")).findFirst().orElseThrow());
        assertEquals(4, screen.productCount());

        // A card opens its seller on Contacts with the matching offer picked.
        press("Book");
        assertEquals(PhoneScreen.Tab.CONTACTS, screen.tab());
        assertTrue(tickUntil(10, () -> librarian.getTradingPlayer() == player));
        game.tick();
        assertTrue(texts().contains("8 items for 3 Emerald"));
        // A card whose offer the seller no longer has says so.
        press("Products");
        librarian.setVillagerData(librarian.getVillagerData().withProfession(level.registryAccess().lookupOrThrow(Registries.VILLAGER_PROFESSION)
                .getOrThrow(ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace("farmer")))));
        press("Book");
        assertTrue(tickUntil(10, () -> texts().contains("The seller's offers have changed")));
    }
}
