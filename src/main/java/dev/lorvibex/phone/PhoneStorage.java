/*
 * Keeps a phone's contacts in the PHONE_DATA component and mirrors them, encoded as NBT, under
 * BACKUP in the stack's custom data; read rebuilds the component from that copy when it is
 * missing, and write updates both.
 */
package dev.lorvibex.phone;

import dev.lorvibex.fabric.LorviBex;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class PhoneStorage {
    private static final String BACKUP = "lorvibex:phone_backup";
    private static final String LEGACY = "lorvibex:phone_data";

    private PhoneStorage() {
    }

    public static PhoneData read(ItemStack phone) {
        var current = phone.get(LorviBex.PHONE_DATA);
        // With both present nothing is written; a component without a backup falls through to
        // write, which adds the backup.
        if (current != null && PhoneBackupTag.contains(phone, BACKUP)) {
            return current;
        }
        if (current == null) {
            // Restore from the backup tag, falling back to the legacy key
            CompoundTag tag = PhoneBackupTag.read(phone);
            Tag stored = tag.contains(BACKUP) ? tag.get(BACKUP) : tag.get(LEGACY);
            // No stored tag gives a new empty list with a random id; a tag that fails to parse
            // throws rather than being replaced, leaving the saved data in place.
            current = stored == null
                    ? PhoneData.empty()
                    : PhoneData.CODEC.parse(NbtOps.INSTANCE, stored).result()
                    .orElseThrow(() -> new IllegalStateException("Unreadable phone contacts; saved data retained"));
        }
        write(phone, current);
        return current;
    }

    public static void write(ItemStack phone, PhoneData data) {
        if (phone.isEmpty() || !(phone.getItem() instanceof PhoneItem)) {
            throw new IllegalArgumentException("Expected phone item");
        }
        Tag encoded = PhoneData.CODEC.encodeStart(NbtOps.INSTANCE, data).result().orElseThrow();
        phone.set(LorviBex.PHONE_DATA, data);
        CompoundTag tag = PhoneBackupTag.read(phone);
        if (!encoded.equals(tag.get(BACKUP))) {
            tag.put(BACKUP, encoded);
            PhoneBackupTag.write(phone, tag);
        }
    }
}
