/*
 * Immutable record of one saved villager contact, with a codec for storing it and a constructor
 * that enforces the codec's limits, so every Contact, built in code or decoded, has non-null id,
 * profession and type, a name of at most MAX_NAME characters and a level from 1 to 5.
 */
package dev.lorvibex.phone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

public record Contact(UUID villager, String name, Identifier profession, int level, Identifier type) {
    public static final int MAX_NAME = 32;
    /**
     * A missing type field decodes as the default-namespace plains identifier, the same value the
     * four-argument constructor supplies.
     */
    public static final Codec<Contact> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("villager").forGetter(Contact::villager),
            Codec.string(0, MAX_NAME).fieldOf("name").forGetter(Contact::name),
            Identifier.CODEC.fieldOf("profession").forGetter(Contact::profession),
            Codec.intRange(1, 5).fieldOf("level").forGetter(Contact::level),
            Identifier.CODEC.optionalFieldOf("type", Identifier.withDefaultNamespace("plains")).forGetter(Contact::type)
    ).apply(i, Contact::new));

    public Contact {
        if (villager == null || name == null || name.length() > MAX_NAME || profession == null || type == null
                || level < 1 || level > 5) {
            throw new IllegalArgumentException("Invalid contact");
        }
    }

    public Contact(UUID villager, String name, Identifier profession, int level) {
        this(villager, name, profession, level, Identifier.withDefaultNamespace("plains"));
    }

    /**
     * The new name is not sanitized here, so a value over MAX_NAME characters throws;
     * PhoneData.rename cleans it first.
     */
    public Contact renamed(String value) {
        return new Contact(villager, value, profession, level, type);
    }
}
