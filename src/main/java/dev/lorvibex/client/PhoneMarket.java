/*
 * Builds the sorted product list for the phone market. Each contact whose directory view exists
 * and whose presence reports products adds one Product per offer, tagged with the offer's index.
 * An offer is kept only when the lowercase query is a substring of a text made from its item,
 * seller and cost. The list is ordered by the chosen Sort plus fixed tie-breakers and returned
 * unmodifiable.
 */
package dev.lorvibex.client;

import dev.lorvibex.network.PhonePackets;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.ContactPresence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.trading.MerchantOffer;

final class PhoneMarket {
	enum Sort {
		NAME, PRICE, STOCK, SELLER;

		/**
		 * Cycles through the modes in declared order, so SELLER wraps back to NAME.
		 */
		Sort next() {
			return values()[(ordinal() + 1) % values().length];
		}
	}

	/**
	 * offerIndex is the position in the seller's offers list, which tells apart offers that look
	 * alike.
	 */
	record Product(Contact seller, ContactPresence presence, int offerIndex, MerchantOffer offer) {
	}

	private PhoneMarket() {
	}

	static List<Product> products(List<Contact> contacts, Map<UUID, PhonePackets.ContactView> directory,
			String filter, Sort sort) {
		ArrayList<Product> result = new ArrayList<>();
		// A blank filter becomes an empty string, which every text contains, so then all offers
		// pass.
		String query = filter.strip().toLowerCase(Locale.ROOT);
		for (Contact contact : contacts) {
			PhonePackets.ContactView view = directory.get(contact.villager());
			if (view == null || !view.presence().hasProducts()) continue;
			for (int i = 0; i < view.offers().size(); i++) {
				MerchantOffer offer = view.offers().get(i);
				// The search text joins result item, seller label, profession, region and first
				// cost item with spaces, and the match ignores case.
				String text = offer.getResult().getHoverName().getString() + " " +
						PhoneGui.label(contact).getString() + " " + PhoneGui.profession(contact).getString() + " " +
						PhoneGui.region(contact).getString() + " " + offer.getCostA().getHoverName().getString();
				if (text.toLowerCase(Locale.ROOT).contains(query))
					result.add(new Product(contact, view.presence(), i, offer));
			}
		}
		Comparator<Product> name = Comparator.comparing(p -> p.offer().getResult().getHoverName().getString(), String.CASE_INSENSITIVE_ORDER);
		Comparator<Product> comparator = switch (sort) {
			case NAME -> name;
			case PRICE -> Comparator.comparing((Product p) -> p.offer().getCostA().getHoverName().getString(), String.CASE_INSENSITIVE_ORDER)
					.thenComparingInt(p -> p.offer().getCostA().getCount());
			// Remaining uses are clamped at 0 and the order is reversed, so the largest stock
			// comes first.
			case STOCK -> Comparator.comparingInt((Product p) -> Math.max(0, p.offer().getMaxUses() - p.offer().getUses())).reversed();
			case SELLER -> Comparator.comparing(p -> PhoneGui.label(p.seller()).getString(), String.CASE_INSENSITIVE_ORDER);
		};
		// Ties fall back to item name, then seller UUID, then offer index; seller plus index is
		// unique, so the order is fully determined.
		result.sort(comparator.thenComparing(name).thenComparing(p -> p.seller().villager()).thenComparingInt(Product::offerIndex));
		return List.copyOf(result);
	}
}
