/*
 * Reads and writes a phone stack's custom data component as a compound tag, which PhoneStorage
 * uses to keep a backup copy of the contacts.
 */
package dev.lorvibex.phone;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

final class PhoneBackupTag {
    private PhoneBackupTag() {
    }

    @SuppressWarnings("deprecation")
    static boolean contains(ItemStack phone, String key) {
        return read(phone).contains(key);
    }

    @SuppressWarnings("deprecation")
    static CompoundTag read(ItemStack phone) {
        // Returns a copy, or an empty tag when the component is absent, so edits only take effect
        // once passed to write.
        return phone.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @SuppressWarnings("deprecation")
    static void write(ItemStack phone, CompoundTag tag) {
        phone.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
