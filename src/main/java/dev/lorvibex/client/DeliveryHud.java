/*
 * Draws a banner at the top of the HUD showing an active delivery's state, location, direction and
 * distance. visible gates it: there must be a player and an active view, no open screen, and a
 * held phone whose data id matches the view's phone. extract then lays out the title, location and
 * distance from that view.
 */
package dev.lorvibex.client;

import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.phone.PhoneItem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class DeliveryHud {
	private DeliveryHud() {}

	public static boolean visible(Minecraft mc) {
		var view = ClientDelivery.view;
		if (mc.player == null || view == null || !view.active() || ClientPlatform.screen(mc) != null) {
			return false;
		}
		var phone = PhoneItem.held(mc.player);
		var data = phone.get(LorviBex.PHONE_DATA);
		// Only the phone that the delivery view belongs to shows the banner.
		return data != null && data.id().equals(view.phone());
	}

	public static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		var mc = Minecraft.getInstance();
		if (!visible(mc)) {
			return;
		}
		var view = ClientDelivery.view;
		var same = view.dimension().equals(mc.player.level().dimension().identifier());
		// "received" takes priority over "approaching" (physical), which takes priority over
		// "transit".
		var title = Component.translatable("lorvibex.delivery.hud." + (view.received() ? "received" : view.physical() ? "approaching" : "transit"));
		var location = same
			? Component.literal("X " + view.position().getX() + "   Y " + view.position().getY() + "   Z " + view.position().getZ())
			: Component.translatable("lorvibex.delivery.hud.dimension", view.dimension().toString());
		// Wide enough for the title plus 70 pixels for the distance, or for the location plus
		// padding, with a minimum of 220. It is never wider than the screen minus 16.
		var w = Math.min(graphics.guiWidth() - 16, Math.max(220, Math.max(mc.font.width(title) + 70, mc.font.width(location) + 24)));
		var x = (graphics.guiWidth() - w) / 2;
		var y = 12;
		// A 43-pixel panel with a 3-pixel accent bar on the left and a 1-pixel rule along the
		// bottom.
		graphics.fill(x, y, x + w, y + 43, 0xDC171511);
		graphics.fill(x, y, x + 3, y + 43, 0xFF9C302B);
		graphics.fill(x + 3, y + 42, x + w, y + 43, 0xFF72624D);
		graphics.text(mc.font, title, x + 12, y + 7, 0xFFF1E4CE, false);
		// The " m" unit is added only in the same dimension; otherwise the direction text is just
		// "↔".
		var distance = ClientDelivery.direction(view) + (same ? " m" : "");
		graphics.text(mc.font, distance, x + w - mc.font.width(distance) - 10, y + 7, 0xFFEAB967, false);
		graphics.text(mc.font, PhoneGui.fit(location, w - 24), x + 12, y + 25, 0xFFC0B49F, false);
	}
}
