/*
 * Adds a backpack color slot to every villager render state through BackpackState; null means no
 * backpack, and BackpackVillagerMixin writes it during extraction and reads it when drawing.
 */
package dev.lorvibex.client.mixin;

import dev.lorvibex.client.BackpackState;

import net.minecraft.client.renderer.entity.state.VillagerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(VillagerRenderState.class)
public abstract class BackpackStateMixin implements BackpackState {
    @Unique
    private String lorvibex$backpack;

    @Override
    public String lorvibex$backpack() {
        return lorvibex$backpack;
    }

    @Override
    public void lorvibex$backpack(String color) {
        lorvibex$backpack = color;
    }
}
