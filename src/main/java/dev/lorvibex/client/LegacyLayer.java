/*
 * Declares one hook that hands an ItemTransform to its implementer.
 */
package dev.lorvibex.client;

import net.minecraft.client.renderer.block.model.ItemTransform;

public interface LegacyLayer {
    void lorvibex$pose(ItemTransform transform);
}
