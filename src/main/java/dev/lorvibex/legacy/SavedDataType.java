/*
 * Bundles what a saved-data kind needs and turns it into a SavedData.Factory whose loader decodes
 * the NBT tag through the codec with registry-aware ops, throwing if decoding fails. The id is not
 * used by factory.
 */
package dev.lorvibex.legacy;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public record SavedDataType<T extends SavedData>(String id, Supplier<T> constructor, Codec<T> codec,
                                                 DataFixTypes fixer) {
    public SavedData.Factory<T> factory() {
        return new SavedData.Factory<>(
                this.constructor,
                (tag, registries) -> this.codec.parse(RegistryOps.create(NbtOps.INSTANCE, registries), tag)
                        .getOrThrow(),
                this.fixer
        );
    }
}
