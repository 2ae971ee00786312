package dev.lorvibex.phone;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class PhoneDataTest {
    static Contact contact(String name) {
        return new Contact(UUID.randomUUID(), name, Identifier.withDefaultNamespace("mason"), 2);
    }

    static PhoneData phone(int contacts) {
        return new PhoneData(UUID.randomUUID(), IntStream.range(0, contacts).mapToObj(i -> contact("c" + i)).toList());
    }

    @Test
    void codecRoundTripsThroughNbtAndJson() {
        PhoneData data = phone(3);
        Tag tag = PhoneData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        assertEquals(data, PhoneData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow());
        var json = PhoneData.CODEC.encodeStart(JsonOps.INSTANCE, data).getOrThrow();
        assertEquals(data, PhoneData.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());
    }

    @Test
    void codecRefusesTooManyContactsOrABadOneAsErrors() {
        JsonObject json = (JsonObject) PhoneData.CODEC.encodeStart(JsonOps.INSTANCE, phone(PhoneData.MAX_CONTACTS)).getOrThrow();
        JsonArray contacts = json.getAsJsonArray("contacts");
        contacts.add(Contact.CODEC.encodeStart(JsonOps.INSTANCE, contact("extra")).getOrThrow());
        assertTrue(PhoneData.CODEC.parse(JsonOps.INSTANCE, json).isError());

        JsonObject one = (JsonObject) PhoneData.CODEC.encodeStart(JsonOps.INSTANCE, phone(1)).getOrThrow();
        one.getAsJsonArray("contacts").get(0).getAsJsonObject().addProperty("level", 6);
        assertTrue(PhoneData.CODEC.parse(JsonOps.INSTANCE, one).isError());
    }

    @Test
    void repeatedVillagerIsRefusedInCodeAndOnDecode() {
        Contact a = contact("a");
        UUID id = UUID.randomUUID();
        assertThrows(IllegalArgumentException.class, () -> new PhoneData(id, List.of(a, a.renamed("b"))));
        JsonObject json = (JsonObject) PhoneData.CODEC.encodeStart(JsonOps.INSTANCE, new PhoneData(id, List.of(a))).getOrThrow();
        json.getAsJsonArray("contacts").add(Contact.CODEC.encodeStart(JsonOps.INSTANCE, a.renamed("b")).getOrThrow());
        // The codec's checks pass; the record's constructor refuses the duplicate, as it does in code.
        assertThrows(IllegalArgumentException.class, () -> PhoneData.CODEC.parse(JsonOps.INSTANCE, json));
    }

    @Test
    void constructorCapsAndFreezesTheList() {
        assertThrows(IllegalArgumentException.class, () -> phone(PhoneData.MAX_CONTACTS + 1));
        ArrayList<Contact> list = new ArrayList<>(List.of(contact("a")));
        PhoneData data = new PhoneData(UUID.randomUUID(), list);
        list.add(contact("b"));
        assertEquals(1, data.contacts().size());
        assertThrows(UnsupportedOperationException.class, () -> data.contacts().clear());
    }

    @Test
    void addKeepsAnExistingEntryAndAppendsNewOnes() {
        PhoneData data = phone(1);
        Contact first = data.contacts().get(0);
        assertSame(data, data.add(first.renamed("other")));
        Contact next = contact("next");
        PhoneData added = data.add(next);
        assertEquals(List.of(first, next), added.contacts());
        assertEquals(data.id(), added.id());
        assertTrue(added.contains(next.villager()));
    }

    @Test
    void renameSanitizesAndRemoveDropsOnlyThatVillager() {
        PhoneData data = phone(2);
        Contact a = data.contacts().get(0), b = data.contacts().get(1);
        assertEquals(List.of(a.renamed("Bob"), b), data.rename(a.villager(), "  B§o\tb ").contacts());
        assertEquals(data.contacts(), data.rename(UUID.randomUUID(), "Zed").contacts());
        assertEquals(List.of(b), data.remove(a.villager()).contacts());
        assertEquals(data.contacts(), data.remove(UUID.randomUUID()).contacts());
    }

    @Test
    void sanitizeNameStripsFiltersAndCuts() {
        assertEquals("Ann Lee", PhoneData.sanitizeName("  Ann\u0007 §Lee\n"));
        assertEquals("x".repeat(32), PhoneData.sanitizeName("x".repeat(40)));
        assertEquals("", PhoneData.sanitizeName(" § "));
    }
}
