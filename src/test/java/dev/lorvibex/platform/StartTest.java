/*
 * Starts a game session in a temporary directory and checks, in one pass, what the mod registers
 * through the loader. This covers the entrypoint, a phone and a backpack per colour, the menu,
 * ticket types, the data component, and payloads split by direction, each with a handler. It also
 * covers the root command, GUI layers, the key mapping, special models, the menu screen and the
 * creative tab contents. The finally block stops the session even when an assertion fails.
 */
package dev.lorvibex.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.lorvibex.client.LorviBexClient;
import dev.lorvibex.fabric.LorviBex;

import com.mojang.brigadier.suggestion.Suggestion;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.GameSession;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    /**
     * Registrations and the creative tab are compared as ordered lists that follow this colour
     * order.
     */
    private static final List<String> COLOURS = List.of("black", "white", "red", "blue", "green", "purple", "pink", "yellow");

    @Test
    void gameStartsWithEverythingRegisteredAndMixinsApplied(@TempDir Path dir) {
        GameSession game = GameSession.start(dir.resolve("world"));
        try {
            assertInstanceOf(NeoEntrypoint.class, ModLoader.MODS.get("lorvibex"));
            // Items are expected interleaved per colour, phone then backpack, while the creative
            // tab at the end lists all phones before all backpacks.
            assertEquals(COLOURS.stream().flatMap(c -> Stream.of(LorviBex.id("phone_" + c), LorviBex.id("backpack_" + c))).toList(),
                    ModLoader.REGISTERED.get(Registries.ITEM));
            assertSame(LorviBex.PHONES.get("red"), BuiltInRegistries.ITEM.getValue(LorviBex.id("phone_red")));
            assertEquals(List.of(LorviBex.id("backpack_receipt")), ModLoader.REGISTERED.get(Registries.MENU));
            assertEquals(ids("delivery_checkout", "delivery_courier", "remote_trade"), ModLoader.REGISTERED.get(Registries.TICKET_TYPE));
            assertSame(LorviBex.PHONE_DATA, BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(LorviBex.id("phone_data")));

            // Payloads marked toServer are compared as an ordered list, and the next line does the
            // same for payloads going to the client.
            assertEquals(ids("delivery_request", "delivery_quantity", "request", "order", "atlas_request"), payloads(true));
            assertEquals(ids("delivery_view", "trade_view", "notice", "snapshot", "context", "directory", "village_directory", "atlas_view"), payloads(false));
            PayloadRegistrar.PAYLOADS.forEach((id, payload) -> assertNotNull(payload.handler, id::toString));

            // Completing an empty command line must return lorvibex as the only suggestion for the
            // player.
            assertEquals(List.of("lorvibex"), game.server.getCommands().getDispatcher().getCompletionSuggestions("", game.player.createCommandSourceStack())
                    .join().getList().stream().map(Suggestion::getText).toList());
            // The tracker layer must come before the chat layer in the registered map.
            assertEquals(List.of(LorviBex.id("delivery_tracker"), VanillaGuiLayers.CHAT), List.copyOf(ModLoader.GUI_LAYERS.keySet()));
            assertEquals(List.of(LorviBexClient.TUNE_KEY), ModLoader.KEY_MAPPINGS);
            assertEquals(ids("phone", "backpack"), List.copyOf(ModLoader.SPECIAL_MODELS.keySet()));
            assertNotNull(ModLoader.MENU_SCREENS.get(LorviBex.BACKPACK_MENU));
            assertEquals(Stream.concat(COLOURS.stream().map(LorviBex.PHONES::get), COLOURS.stream().map(LorviBex.BACKPACKS::get)).toList(),
                    ModLoader.CREATIVE_TABS.get(CreativeModeTabs.TOOLS_AND_UTILITIES).stream().map(ItemStack::getItem).toList());
        } finally {
            game.stop();
        }
    }

    /**
     * Turns each path into an id under the mod's namespace through LorviBex.id.
     */
    private static List<Identifier> ids(String... paths) {
        return Stream.of(paths).map(LorviBex::id).toList();
    }

    private static List<Identifier> payloads(boolean toServer) {
        // true selects the payloads sent to the server, and false those sent to the client, in
        // registrar order.
        return PayloadRegistrar.PAYLOADS.entrySet().stream().filter(e -> e.getValue().toServer == toServer).map(e -> e.getKey()).toList();
    }
}
