/*
 * Client side of deliveries: holds the latest delivery view, sends request and quantity packets,
 * and formats the direction and distance to the delivery.
 */
package dev.lorvibex.client;

import dev.lorvibex.delivery.DeliveryPackets;
import dev.lorvibex.platform.ClientHooks;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ClientDelivery {
	public static DeliveryPackets.View view;
	private ClientDelivery() {}

	public static void request(UUID phone, DeliveryPackets.Action action, int row, String color) {
		ClientHooks.ClientPlayNetworking.send(new DeliveryPackets.Request(phone, action, row, color));
	}

	public static void quantity(UUID phone, int index, DeliveryPackets.Row row, int quantity) {
		// Sends the row's seller, offer and current quantity along with the new quantity.
		ClientHooks.ClientPlayNetworking.send(new DeliveryPackets.Quantity(phone, index, row.seller(), row.offer(), row.quantity(), quantity));
	}

	public static String direction(DeliveryPackets.View view) {
		var player = Minecraft.getInstance().player;
		// With no player, or with the delivery in another dimension, only "↔" is shown, with no
		// distance.
		if (player == null || !view.dimension().equals(player.level().dimension().identifier())) {
			return "↔";
		}
		var dx = view.position().getX() + 0.5 - player.getX();
		var dz = view.position().getZ() + 0.5 - player.getZ();
		// The bearing is relative to the player's facing. Facing yaw 0 with the target 10 blocks
		// east (dx = 10, dz = 0): atan2(-10, 0) is -90°, -90 / 45 is -2, and floorMod gives 6, so
		// the arrow is "←".
		var bearing = Math.toDegrees(Math.atan2(-dx, dz)) - player.getYRot();
		var arrows = new String[] { "↑", "↗", "→", "↘", "↓", "↙", "←", "↖" };
		var octant = Math.floorMod((int) Math.round(bearing / 45), 8);
		// The distance is horizontal only, measured to the block centre and rounded to a whole
		// number.
		return arrows[octant] + " " + String.format(Locale.ROOT, "%.0f", Math.hypot(dx, dz));
	}
}
