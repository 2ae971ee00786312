/*
 * Adds a register button to the villager trade screen that calls LorviBexClient.register(). init
 * creates the button hidden. containerTick then sets its visibility, enabled state, label and
 * tooltip from LorviBexClient.tradeContext, which it matches to this screen by container id.
 */
package dev.lorvibex.client.mixin;

import dev.lorvibex.client.LorviBexClient;
import dev.lorvibex.network.PhonePackets;
import dev.lorvibex.phone.PhoneItem;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MerchantScreen.class)
public abstract class MerchantScreenMixin extends AbstractContainerScreen<MerchantMenu> {
    @Unique
    private Button lorvibex$register;

    /**
     * The constructor is only here so the class compiles as a subclass; Mixin does not merge it
     * into MerchantScreen.
     */
    protected MerchantScreenMixin(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 276, 166);
    }

    /**
     * Bounds example: the 103-wide button's right edge is at leftPos + imageWidth. With height
     * 200, topPos 17 and imageHeight 166, min(178, 186) gives y = 178, 2 pixels above the bottom
     * edge.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void phoneButton(CallbackInfo ci) {
        // Right-aligned below the trade screen, kept on screen; hidden until containerTick shows it.
        lorvibex$register = addRenderableWidget(Button.builder(
                Component.translatable("lorvibex.register"),
                b -> LorviBexClient.register())
                .bounds(leftPos + imageWidth - 103, Math.min(height - 22, topPos + imageHeight + 3),
                        103, 20)
                .build());
        // Starting hidden means the button cannot appear before the first containerTick has
        // checked the context.
        lorvibex$register.visible = false;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Returns early on ticks where init has not yet created the button or where there is no
        // local player.
        if (lorvibex$register == null || minecraft.player == null) {
            return;
        }
        // Visible while this trade has a context and the player holds a phone; pressable only
        // for an eligible, unregistered, non-remote trader.
        var context = LorviBexClient.tradeContext;
        boolean valid = context != null
                && context.container() == menu.containerId
                && !PhoneItem.held(minecraft.player).isEmpty();
        lorvibex$register.visible = valid;
        lorvibex$register.active = valid && context.eligible()
                && !context.registered() && !context.remote();
        if (valid) {
            // Once the context reports the trader as registered, the label switches to the
            // registered text, and active is already false.
            lorvibex$register.setMessage(Component.translatable(context.registered()
                    ? "lorvibex.registered" : "lorvibex.register"));
            // The tooltip is cleared for eligible traders, so a tooltip set on an earlier tick
            // does not linger.
            lorvibex$register.setTooltip(context.eligible() ? null : Tooltip.create(
                    Component.translatable("lorvibex.journeyman_required")));
        }
    }
}
