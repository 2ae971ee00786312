// Stand-in for Minecraft's client main: starts the singleplayer game, prints what the mods registered, then
// runs each line read from stdin as the player's chat command, ticking the game between lines.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Main {
    private Main() {
    }

    /**
     * Unlike the game's client main, which parses many launch options, this stub reads args only
     * as an optional world folder, which defaults to "world".
     */
    public static void main(String[] args) throws IOException {
        GameSession game = GameSession.start(Path.of(args.length > 0 ? args[0] : "world"));
        ModLoader.REGISTERED.forEach((registry, ids) -> print("registry " + registry.identifier(), ids));
        PayloadRegistrar.PAYLOADS.forEach((id, payload) -> System.out.println("payload " + id + (payload.toServer ? " to the server" : " to the client")));
        print("commands", game.server.getCommands().getDispatcher().getCompletionSuggestions("", game.player.createCommandSourceStack())
                .join().getList().stream().map(s -> s.getText()).toList());
        print("gui layers (draw order)", ModLoader.GUI_LAYERS.keySet());
        print("key mappings", ModLoader.KEY_MAPPINGS.stream().map(k -> k.getName()).toList());
        print("special models", ModLoader.SPECIAL_MODELS.keySet());
        print("menu screens", ModLoader.MENU_SCREENS.keySet().stream().map(BuiltInRegistries.MENU::getKey).toList());
        ModLoader.CREATIVE_TABS.forEach((tab, stacks) -> print("creative tab " + tab.identifier(),
                stacks.stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem())).toList()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int seen = game.player.systemMessages.size();
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            game.command(line);
            game.tick(20);
            List<Component> messages = game.player.systemMessages;
            messages.subList(seen, messages.size()).forEach(m -> System.out.println(m.getString()));
            seen = messages.size();
        }
        game.stop();
        System.out.println("stopped; world saved in " + game.server.getWorldPath());
    }

    private static void print(String what, java.util.Collection<?> values) {
        System.out.println(what + ": " + values);
    }
}
