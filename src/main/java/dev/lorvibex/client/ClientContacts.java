/*
 * Caches the contacts stored on every phone the player carries, keyed by villager UUID, and turns
 * a UUID into a gold-diamond name marker. refresh rebuilds the cache from the inventory, and clear
 * empties it.
 */
package dev.lorvibex.client;

import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.phone.Contact;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientContacts {
	private static final Map<UUID, Contact> CONTACTS = new HashMap<>();
	private ClientContacts() {}

	public static void refresh(Minecraft client) {
		CONTACTS.clear();
		if (client.player == null) {
			return;
		}
		var inventory = client.player.getInventory();
		// Scans every container slot and then the offhand. putIfAbsent means the first phone that
		// lists a villager supplies its contact.
		for (var slot = 0; slot < inventory.getContainerSize(); slot++) {
			var data = inventory.getItem(slot).get(LorviBex.PHONE_DATA);
			if (data != null) {
				for (var contact : data.contacts()) {
					CONTACTS.putIfAbsent(contact.villager(), contact);
				}
			}
		}
		var offhand = client.player.getOffhandItem().get(LorviBex.PHONE_DATA);
		if (offhand != null) {
			for (var contact : offhand.contacts()) {
				CONTACTS.putIfAbsent(contact.villager(), contact);
			}
		}
	}

	public static Component marker(UUID id) {
		var contact = CONTACTS.get(id);
		// Returns null for a villager not in any carried phone, so callers must handle that case.
		return contact == null ? null : Component.literal("◆ ").withStyle(ChatFormatting.GOLD)
			.append(PhoneGui.label(contact).copy().withStyle(ChatFormatting.WHITE));
	}

	public static void clear() {
		CONTACTS.clear();
	}
}
