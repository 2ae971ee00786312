/*
 * Wraps the setScreen call made inside MenuScreens.ScreenConstructor.fromPacket, so a menu screen
 * built from a server packet is shown only when LorviBexClient.keepPhoneScreen is false for the
 * client.
 */
package dev.lorvibex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.lorvibex.client.LorviBexClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The open half of KeepPhoneScreenMixin: a menu the server opens keeps the phone screen while keepPhoneScreen holds. */
@Mixin(MenuScreens.ScreenConstructor.class)
public interface KeepPhoneScreenOpenMixin {
    @WrapOperation(method = "fromPacket", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Minecraft;setScreen(Lnet/minecraft/client/gui/screens/Screen;)V"))
    private static void keepPhone(Minecraft client, Screen screen, Operation<Void> original) {
        // When keepPhoneScreen is true the call is skipped and the screen on display stays;
        // otherwise the original setScreen runs with the same arguments.
        if (!LorviBexClient.keepPhoneScreen(client)) original.call(client, screen);
    }
}
