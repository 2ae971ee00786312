package dev.lorvibex.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.lorvibex.client.LorviBexClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A merchant menu the server opens or closes for a remote trade changes the player's menu but not
 * the screen while LorviBexClient.keepPhoneScreen holds. This is the close half; the open half,
 * on an interface, is KeepPhoneScreenOpenMixin.
 */
@Mixin(LocalPlayer.class)
public abstract class KeepPhoneScreenMixin {
    @WrapOperation(method = "clientSideCloseContainer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Minecraft;setScreen(Lnet/minecraft/client/gui/screens/Screen;)V"))
    private static void keepPhone(Minecraft client, Screen screen, Operation<Void> original) {
        if (!LorviBexClient.keepPhoneScreen(client)) original.call(client, screen);
    }
}
