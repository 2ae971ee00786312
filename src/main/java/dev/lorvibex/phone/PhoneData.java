/*
 * Immutable contact list of one phone, identified by a UUID; every edit builds a new instance, so
 * the constructor re-checks the size cap and that no villager appears twice on each change.
 */
package dev.lorvibex.phone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record PhoneData(UUID id, List<Contact> contacts) {
    public static final int MAX_CONTACTS = 512;
    public static final Codec<PhoneData> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(PhoneData::id),
            Contact.CODEC.listOf(0, MAX_CONTACTS).fieldOf("contacts").forGetter(PhoneData::contacts)
    ).apply(i, PhoneData::new));

    /**
     * Copying first makes the stored list unmodifiable, so later changes to the caller's list
     * cannot get past these checks.
     */
    public PhoneData {
        contacts = List.copyOf(contacts);
        if (id == null || contacts.size() > MAX_CONTACTS
                || contacts.stream().map(Contact::villager).distinct().count() != contacts.size()) {
            throw new IllegalArgumentException("Invalid phone data");
        }
    }

    public static PhoneData empty() {
        return new PhoneData(UUID.randomUUID(), List.of());
    }

    public boolean contains(UUID villager) {
        return contacts.stream().anyMatch(c -> c.villager().equals(villager));
    }

    /**
     * A duplicate villager returns this unchanged instead of throwing; adding past MAX_CONTACTS
     * still throws from the constructor.
     */
    public PhoneData add(Contact contact) {
        if (contains(contact.villager())) {
            return this;
        }
        var next = new ArrayList<>(contacts);
        next.add(contact);
        return new PhoneData(id, next);
    }

    /**
     * An unknown villager leaves every contact as it was.
     */
    public PhoneData rename(UUID villager, String name) {
        var clean = sanitizeName(name);
        return new PhoneData(id, contacts.stream()
                .map(c -> c.villager().equals(villager) ? c.renamed(clean) : c)
                .toList());
    }

    public PhoneData remove(UUID villager) {
        return new PhoneData(id, contacts.stream()
                .filter(c -> !c.villager().equals(villager))
                .toList());
    }

    /**
     * Strips outer whitespace, removes control characters and the section sign, then cuts to
     * MAX_NAME; for example " Ann\tLee " becomes "AnnLee".
     */
    public static String sanitizeName(String name) {
        var clean = name.strip().replaceAll("[\\p{Cntrl}§]", "");
        return clean.substring(0, Math.min(Contact.MAX_NAME, clean.length()));
    }
}
