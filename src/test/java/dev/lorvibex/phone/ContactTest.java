/*
 * Checks Contact's codec against JSON, and checks its constructors. A missing type decodes as
 * plains. Out-of-range levels, names over 32 characters and a missing villager come back as parse
 * errors, not exceptions. The constructor and renamed throw for the same inputs. The json helper
 * encodes a valid contact, so each case removes or overwrites a single property.
 */
package dev.lorvibex.phone;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.UUID;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class ContactTest {
    static final Identifier FARMER = Identifier.withDefaultNamespace("farmer");
    /**
     * The five-argument form sets the type explicitly, while the four-argument form leaves it at
     * plains, as the first test shows.
     */
    static final Contact CONTACT = new Contact(UUID.randomUUID(), "Ada", FARMER, 3, Identifier.withDefaultNamespace("taiga"));

    static JsonObject json(Contact contact) {
        return (JsonObject) Contact.CODEC.encodeStart(JsonOps.INSTANCE, contact).getOrThrow();
    }

    @Test
    void missingTypeDecodesAsPlains() {
        JsonObject json = json(CONTACT);
        json.remove("type");
        assertEquals(Identifier.withDefaultNamespace("plains"), Contact.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().type());
        assertEquals(Identifier.withDefaultNamespace("plains"), new Contact(CONTACT.villager(), "Ada", FARMER, 3).type());
    }

    @Test
    void codecRefusesBadLevelsAndLongNamesAsErrors() {
        // Levels 0 and 6 are each refused, while the sample's level 3 is accepted.
        for (int level : new int[] {0, 6}) {
            JsonObject json = json(CONTACT);
            json.addProperty("level", level);
            assertTrue(Contact.CODEC.parse(JsonOps.INSTANCE, json).isError(), "level " + level);
        }
        JsonObject json = json(CONTACT);
        json.addProperty("name", "x".repeat(33));
        assertTrue(Contact.CODEC.parse(JsonOps.INSTANCE, json).isError());
        // Overwriting the same object with exactly 32 characters parses, so the length limit is
        // inclusive.
        json.addProperty("name", "x".repeat(32));
        assertEquals(32, Contact.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().name().length());
        JsonElement noVillager = json(CONTACT);
        noVillager.getAsJsonObject().remove("villager");
        // A missing villager is a parse error, matching the constructor's refusal of a null
        // villager.
        assertTrue(Contact.CODEC.parse(JsonOps.INSTANCE, noVillager).isError());
    }

    @Test
    void constructorAndRenameRejectWhatTheCodecRefuses() {
        UUID id = UUID.randomUUID();
        assertThrows(IllegalArgumentException.class, () -> new Contact(id, "x".repeat(33), FARMER, 3));
        assertThrows(IllegalArgumentException.class, () -> new Contact(id, "Ada", FARMER, 0));
        assertThrows(IllegalArgumentException.class, () -> new Contact(id, "Ada", FARMER, 6));
        assertThrows(IllegalArgumentException.class, () -> new Contact(null, "Ada", FARMER, 3));
        assertThrows(IllegalArgumentException.class, () -> CONTACT.renamed("x".repeat(33)));
        // An empty name is accepted, and renamed keeps every other field, including the type.
        assertEquals(new Contact(CONTACT.villager(), "", FARMER, 3, CONTACT.type()), CONTACT.renamed(""));
    }
}
