// Stand-in for Minecraft's LanguageManager: plain; en_us only, read from every assets/<namespace>/lang/en_us.json
// on the class path and handed to Component's translation.
package net.minecraft.client.resources.language;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class LanguageManager {
    private final Map<String, String> translations = new HashMap<>();

    public LanguageManager(ResourceManager resources) {
        // Reads the files once here; Minecraft reloads translations on every resource reload.
        for (String namespace : resources.getNamespaces())
            for (Resource resource : resources.getResourceStack(Identifier.fromNamespaceAndPath(namespace, "lang/en_us.json"))) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    json.entrySet().forEach(e -> translations.put(e.getKey(), e.getValue().getAsString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        Component.setTranslator(translations::get);
    }

    /**
     * Fixed; Minecraft returns the language chosen in options.
     */
    public String getSelected() { return "en_us"; }
}
