/*
 * Reads and sets a backpack colour string on an implementing object.
 */
package dev.lorvibex.client;

public interface BackpackState {
    String lorvibex$backpack();
    void lorvibex$backpack(String color);
}
