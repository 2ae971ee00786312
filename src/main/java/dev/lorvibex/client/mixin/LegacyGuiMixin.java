/*
 * Injects at the end of render for Screen and AbstractContainerScreen, so any tooltip queued
 * through LegacyGui during that frame is flushed and drawn last, above everything else the screen
 * drew.
 */
package dev.lorvibex.client.mixin;

import dev.lorvibex.client.LegacyGui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({Screen.class, AbstractContainerScreen.class})
public abstract class LegacyGuiMixin {
    @Inject(method = "render", at = @At("TAIL"))
    private void finishTooltips(GuiGraphics gui, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        LegacyGui.finish(gui);
    }
}
