/*
 * Marks a network payload and gives it a typed key that wraps a non-null resource id.
 */
package dev.lorvibex.legacy;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public interface LegacyPayload {
    Type<? extends LegacyPayload> type();

    record Type<T extends LegacyPayload>(ResourceLocation id) {
        public Type {
            Objects.requireNonNull(id);
        }
    }
}
