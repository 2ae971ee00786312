/*
 * Presence states of a contact; only AVAILABLE and UNLOADED allow connecting, and only DEAD and
 * MISSING report no products.
 */
package dev.lorvibex.phone;

public enum ContactPresence {
    AVAILABLE,
    SLEEPING,
    DEAD,
    UNLOADED,
    BUSY,
    MISSING;

    public boolean canConnect() {
        return this == AVAILABLE || this == UNLOADED;
    }

    public boolean hasProducts() {
        return this != DEAD && this != MISSING;
    }
}
