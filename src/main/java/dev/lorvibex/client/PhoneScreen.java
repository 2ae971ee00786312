/*
 * Runs the handheld phone screen on the client, a panel with five tabs: contacts with a live
 * merchant trade, a product market, an atlas map, village statistics and a delivery cart. Server
 * packets arrive through the public methods (update, directory, villages, delivery, acceptTrade,
 * notice, atlas), which store their data in fields and call rebuildWidgets when the visible layout
 * changes. init then rebuilds the widgets for the current tab from those fields, and
 * extractBackground draws that tab's text and items each frame. A trade connection follows a fixed
 * order: selectContact sets connecting and a short openDelay, tick sends OPEN when the delay runs
 * out, and acceptTrade binds the merchant container whose id menu() then checks. tick also sends a
 * WATCH every 60 ticks, times out stalled connections and feedback, and closes the screen when the
 * held phone no longer matches this screen's phone id.
 */
package dev.lorvibex.client;

import dev.lorvibex.calibration.CalibrationControls;
import dev.lorvibex.delivery.DeliveryPackets;
import dev.lorvibex.delivery.DeliveryService;
import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.network.PhonePackets;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.ContactPresence;
import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.trade.TradeQuote;
import dev.lorvibex.village.VillageGrowth;
import dev.lorvibex.village.VillageLedger;
import dev.lorvibex.village.VillageSnapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public final class PhoneScreen extends Screen {
	/**
	 * The order of these values sets the order of the tab buttons, since init places each one by
	 * its ordinal.
	 */
	public enum Tab { CONTACTS, PRODUCTS, ATLAS, VILLAGES, DELIVERY }

	/**
	 * Compares two carts row by row in list order: seller by equals, offer index and quantity by
	 * value, and the three stacks with ItemStack.matches. The same rows in a different order, or
	 * lists of different sizes, count as different.
	 */
	private static boolean sameCartRows(List<DeliveryPackets.Row> first, List<DeliveryPackets.Row> second) {
		if (first.size() != second.size()) return false;
		for (int i = 0; i < first.size(); i++) {
			DeliveryPackets.Row a = first.get(i), b = second.get(i);
			if (!a.seller().equals(b.seller()) || a.offer() != b.offer() || a.quantity() != b.quantity()
				|| !ItemStack.matches(a.result(), b.result()) || !ItemStack.matches(a.costA(), b.costA())
				|| !ItemStack.matches(a.costB(), b.costB())) return false;
		}
		return true;
	}

	public void delivery(DeliveryPackets.View next) {
		// The change test runs before the field is overwritten. A first view, when delivery is
		// still null, always counts as changed.
		boolean changed = delivery == null || !sameCartRows(delivery.rows(), next.rows())
			|| delivery.active() != next.active() || !delivery.status().equals(next.status())
			|| !delivery.color().equals(next.color());

		// pendingOrder is set only by the contacts order flow, so a delivery view that arrives
		// while an order waits shows its status as feedback for 100 ticks.
		if (pendingOrder) {
			feedback = tr("delivery.status." + next.status());
			feedbackTicks = 100;
		}
		delivery = next;
		pendingOrder = false;
		// A rebuild happens only on the delivery tab and only for a real change, so a repeated
		// identical view keeps text typed into the cart quantity boxes.
		if (tab == Tab.DELIVERY && initialized && changed) rebuildWidgets();
	}

	/**
	 * Null until the first view packet arrives, or until initDelivery copies ClientDelivery.view.
	 */
	private DeliveryPackets.View delivery;
	private int cartPage;

	/**
	 * Replaced wholesale by each villages packet; the order of this list is the order used for
	 * paging and for cycleVillage.
	 */
	private List<VillageSnapshot> villages = List.of();
	/**
	 * Maps a villager id to the id of the village it belongs to. A villager with no entry matches
	 * no village filter.
	 */
	private Map<UUID, UUID> membership = Map.of();
	/**
	 * Null means all villages: contact and product lists are unfiltered and the villages tab shows
	 * the grid instead of one village.
	 */
	private UUID villageFilter;
	private boolean charter;
	private int villagePage, detailPage;
	private final VillageStatistics statistics = new VillageStatistics();
	private VillageStatistics.Kind statisticKind = VillageStatistics.Kind.PROFESSIONS;
	/**
	 * villageEditing keeps the rename box on screen; villageRenamePending is set once a rename has
	 * been sent and lasts until the server's name matches the typed one.
	 */
	private boolean villageEditing, villageRenamePending;
	private EditBox villageName;

	public String villageName(UUID id) {
		// Returns an empty string when no known village has the id.
		return villages.stream().filter(v -> v.id().equals(id)).map(VillageSnapshot::name).findFirst().orElse("");
	}

	public int villageAreaCount() {
		return atlas.villageAreaCount();
	}

	public long[] atlasCacheBuilds() {
		return atlas.cacheBuilds();
	}

	public boolean atlasHasRegionTexture() {
		return atlas.hasRegionTexture();
	}

	public void showVillageMembers() {
		// Resetting detailPage matters because the member list can have a different length from
		// the profession list.
		statisticKind = VillageStatistics.Kind.MEMBERS;
		detailPage = 0;
		rebuildWidgets();
	}

	public int villageCount() {
		return villages.size();
	}

	public void villages(PhonePackets.Villages packet) {
		// The current filter label and membership are captured before the packet replaces them, so
		// the change test at the end of the method can compare old and new.
		String label = villageFilterLabel().getString();
		Map<UUID, UUID> members = membership;
		villages = packet.villages();
		membership = packet.membership();
		charter = packet.charter();
		atlas.villages(villages);
		// The rename counts as confirmed when the server's name for the selected village equals
		// the typed text after VillageSnapshot.cleanName. The box then closes, so the rebuild at
		// the end can run.
		if (villageRenamePending && villageName != null && selectedVillage() != null
			&& selectedVillage().name().equals(VillageSnapshot.cleanName(villageName.getValue()))) {
			villageEditing = false;
			villageRenamePending = false;
		}
		// No rebuild happens while a village name is being edited, since rebuilding would re-add
		// the box and could move focus. Other tabs rebuild only when the filter's label or members
		// changed, so a repeated packet keeps typed text as in delivery().
		boolean filterChanged = villageFilter != null && (!members.equals(membership) || !label.equals(villageFilterLabel().getString()));
		if ((tab == Tab.VILLAGES || filterChanged) && !villageEditing) rebuildWidgets();
	}

	public void filterVillage(UUID village) {
		// Every page index resets because a new filter changes the length of the lists they index
		// into, and any village rename in progress ends.
		villageFilter = village;
		contactPage = 0;
		productPage = 0;
		detailPage = 0;
		villageEditing = false;
		villageRenamePending = false;
		rebuildWidgets();
	}

	private VillageSnapshot selectedVillage() {
		return villages.stream().filter(v -> v.id().equals(villageFilter)).findFirst().orElse(null);
	}

	private Component villageLabel(VillageSnapshot village) {
		return VillageIcons.label(village);
	}

	private Component villageFilterLabel() {
		VillageSnapshot selected = selectedVillage();
		return selected == null ? tr("village.all") : villageLabel(selected);
	}

	private void cycleVillage() {
		int current = -1;
		// Finds the position of the current filter. It stays at -1 when the filter is null or its
		// village has gone.
		for (int i = 0; i < villages.size(); i++) if (villages.get(i).id().equals(villageFilter)) current = i;
		// Steps to the next village and wraps to null (all) after the last one. With three
		// villages: a filter at index 2 becomes null, and null (current -1) becomes index 0.
		filterVillage(current + 1 < villages.size() ? villages.get(current + 1).id() : null);
	}

	private final PhoneGui.Portraits portraits = new PhoneGui.Portraits();
	/**
	 * Villager id to the server's view of that contact, including presence and position. It is
	 * cleared and refilled by each directory packet.
	 */
	private final Map<UUID, PhonePackets.ContactView> directory = new HashMap<>();
	private final PhoneAtlas atlas = new PhoneAtlas();
	private PhoneData data;
	/**
	 * selected is the contact shown in the right pane. connecting is the villager an OPEN request
	 * is pending or waiting for, and it is null when no connection is in progress.
	 */
	private UUID selected, connecting;
	/**
	 * container is -1 when no merchant menu is bound. x, y, w and h are the panel bounds, and the
	 * row counts come from the panel height; init computes all of them.
	 */
	private int container = -1, contactPage, offerPage, offerIndex, quantity = 1, x, y, w, h, leftWidth, contactRows, offerRows;
	/**
	 * watchTicks counts ticks so tick can send a WATCH request on each multiple of 60.
	 */
	private int productPage, productColumns, productRows, watchTicks;
	private EditBox search, name, contactSearch, productSearch, quantityInput;
	private PhoneGui.PixelButton lessButton, moreButton, maxButton;
	/**
	 * Starts with a zero maximum, so ordering stays disabled until refreshOrderControls computes a
	 * quote from a real menu.
	 */
	private TradeQuote quote = new TradeQuote(0, 0, TradeQuote.Limit.UNAVAILABLE);
	private String filter = "", productFilter = "";
	/**
	 * initialSelectionSent ensures tick picks a contact by itself only once per screen.
	 */
	private boolean editing, pendingOrder, initialSelectionSent;
	private Component feedback = Component.empty();
	/**
	 * feedbackTicks is the number of ticks the feedback line stays visible; connectingTicks is the
	 * connection timeout; openDelay is the number of ticks before OPEN is sent.
	 */
	private int feedbackTicks, connectingTicks, openDelay;
	private PhoneGui.PixelButton orderButton;
	private Tab tab = Tab.CONTACTS;
	private boolean initialized;
	private PhoneMarket.Sort sort = PhoneMarket.Sort.NAME;
	/**
	 * The product picked on the products tab. acceptTrade uses it to preselect the matching offer
	 * once that seller's trade arrives, and then clears it.
	 */
	private PhoneMarket.Product wantedProduct;

	public PhoneScreen(PhoneData data) {
		super(Component.translatable("lorvibex.contacts"));
		this.data = data;
	}

	public UUID phoneId() { return data.id(); }
	public Tab tab() { return tab; }
	public ContactPresence presence(UUID id) {
		PhonePackets.ContactView view = directory.get(id);
		// A villager missing from the directory counts as UNLOADED.
		return view == null ? ContactPresence.UNLOADED : view.presence();
	}
	public int productCount() { return products().size(); }
	public List<String> productNames() { return products().stream().map(p -> p.offer().getResult().getHoverName().getString()).toList(); }
	public double atlasCenterX() { return atlas.centerX(); }
	public double atlasScale() { return atlas.scale(); }

	/**
	 * Replaces the contact list and ends name editing. Widgets are rebuilt only after init has
	 * run, since layout fields such as w and h are set there.
	 */
	public void update(PhoneData next) {
		data = next;
		editing = false;
		if (initialized) rebuildWidgets();
	}

	public void directory(PhonePackets.Directory packet) {
		directory.clear();
		// Only the products tab is rebuilt, because product cards take their active state from
		// presence when they are built. Contact buttons read presence through a supplier each time
		// they are drawn.
		packet.contacts().forEach(c -> directory.put(c.villager(), c));
		if (tab == Tab.PRODUCTS) rebuildWidgets();
	}

	public void atlas(PhonePackets.AtlasView packet) {
		atlas.accept(packet);
	}

	public void notice(PhonePackets.Status status) {
		// A CONNECTING status leaves both the connection attempt and the feedback line as they
		// are.
		if (status == PhonePackets.Status.CONNECTING) return;
		// UNAVAILABLE and BUSY end the attempt, so tick's timeout and the connecting label stop
		// applying.
		if (status == PhonePackets.Status.UNAVAILABLE || status == PhonePackets.Status.BUSY) connecting = null;
		// The feedback key comes from the status name in lowercase, e.g. BUSY maps to
		// lorvibex.busy.
		feedback = Component.translatable("lorvibex." + status.name().toLowerCase(Locale.ROOT));
		feedbackTicks = 100;
	}

	public void acceptTrade(PhonePackets.TradeView view) {
		Minecraft client = Minecraft.getInstance();
		// Ignores views meant for another phone, and views that arrive while the player is not in
		// the merchant menu the view names.
		if (!view.phone().equals(data.id()) || client.player == null
			|| !(client.player.containerMenu instanceof MerchantMenu menu) || menu.containerId != view.container()) return;
		// Outside the contacts tab, or while connecting to a different villager, the view is a
		// stale reply and is dropped.
		if (tab != Tab.CONTACTS || connecting != null && !connecting.equals(view.contact().villager())) return;

		boolean changed = !view.contact().villager().equals(selected) || container != view.container();
		Contact prior = selectedContact();
		// The layout test compares the menu's current offer count and the stored contact before
		// either is overwritten below. Moving it after setOffers or after data is replaced would
		// make it always see the new values.
		boolean layoutChanged = menu.getOffers().size() != view.offers().size() || prior == null
			|| prior.level() != view.contact().level() || !prior.type().equals(view.contact().type())
			|| !prior.profession().equals(view.contact().profession());
		selected = view.contact().villager();
		connecting = null;
		openDelay = 0;
		container = view.container();
		// Rebuilds the contact list with the view's copy of the selected contact, so the level and
		// profession shown come from the latest trade view; all other entries stay as they are.
		data = new PhoneData(data.id(), data.contacts().stream()
			.map(c -> c.villager().equals(selected) ? view.contact() : c).toList());
		menu.setOffers(view.offers());
		menu.setXp(view.xp());
		menu.setMerchantLevel(view.contact().level());
		// An ordered value of 0 or more reports an order result: 0 shows order_blocked, and a
		// positive value shows how many were ordered out of how many were requested. Negative
		// values carry no result.
		if (view.ordered() >= 0) {
			pendingOrder = false;
			feedback = view.ordered() == 0 ? tr("order_blocked") : Component.translatable("lorvibex.order_result", view.ordered(), view.requested());
			feedbackTicks = 100;
		}
		// Only a new villager or a new container resets the offer selection, the quantity and name
		// editing.
		if (changed) {
			offerPage = 0;
			offerIndex = 0;
			setQuantity(1);
			editing = false;
		}
		if (wantedProduct != null && wantedProduct.seller().villager().equals(selected)) {
			int found = -1;
			// Looks for an offer whose result has the same item and components. A match at the
			// product's own index ends the search; otherwise the last match is kept. With matches
			// at 1 and 4, a wanted index of 1 gives 1, while a wanted index of 3 gives 4.
			for (int i = 0; i < view.offers().size(); i++) {
				if (ItemStack.isSameItemSameComponents(view.offers().get(i).getResult(), wantedProduct.offer().getResult())) {
					found = i;
					if (i == wantedProduct.offerIndex()) break;
				}
			}
			// Shows the page that holds the found offer; for example found 4 with 2 offer rows is
			// page 2. If no offer matches, product_changed is shown instead.
			if (found >= 0) { offerIndex = found; offerPage = found / Math.max(1, offerRows); } else { feedback = tr("product_changed"); feedbackTicks = 100; }
			wantedProduct = null;
			// Forced so that the rebuild below shows the newly chosen offer even when nothing else
			// changed.
			layoutChanged = true;
		}
		// A layout change alone does not rebuild while the name box is open, so the typed name is
		// not lost.
		if (initialized && (changed || layoutChanged && !editing)) rebuildWidgets();
	}

	private static Component tr(String key) { return Component.translatable("lorvibex." + key); }

	private List<Contact> villageContacts() {
		// With a filter set, only contacts whose membership entry equals the filter pass; a
		// contact with no entry fails.
		return data.contacts().stream().filter(c -> villageFilter == null
			|| villageFilter.equals(membership.get(c.villager()))).toList();
	}

	private List<Contact> contacts() {
		// A case-insensitive substring match over label, profession and region joined by spaces.
		// An empty filter matches every contact.
		String query = filter.toLowerCase(Locale.ROOT);
		return villageContacts().stream().filter(c -> (PhoneGui.label(c).getString() + " "
			+ PhoneGui.profession(c).getString() + " " + PhoneGui.region(c).getString())
			.toLowerCase(Locale.ROOT).contains(query)).toList();
	}

	private List<PhoneMarket.Product> products() {
		// Recomputed on every call; renderProducts calls it several times each frame.
		return PhoneMarket.products(villageContacts(), directory, productFilter, sort);
	}

	private Contact selectedContact() { return data.contacts().stream().filter(c -> c.villager().equals(selected)).findFirst().orElse(null); }
	/**
	 * Returns the open merchant menu only when its container id is the one acceptTrade bound;
	 * otherwise null, for example when the player is in some other container.
	 */
	private MerchantMenu menu() { return minecraft.player != null && minecraft.player.containerMenu instanceof MerchantMenu menu
		&& menu.containerId == container ? menu : null; }

	private PhoneGui.PixelButton button(int bx, int by, int bw, int bh, Component label, Runnable action, boolean accent) {
		return addRenderableWidget(new PhoneGui.PixelButton(bx, by, bw, bh, label, b -> action.run(), accent));
	}
	public void switchTab(Tab next) {
		// Choosing the current tab does nothing, so its pages and selection stay.
		if (next == tab) return;
		editing = false;
		villageEditing = false;
		villageRenamePending = false;
		// Leaving contacts sends CLOSE with a zero UUID and drops the bound container and any
		// pending connection or order.
		if (tab == Tab.CONTACTS && next != Tab.CONTACTS) {
			LorviBexClient.request(PhonePackets.Action.CLOSE, data.id(), new UUID(0, 0), "");
			container = -1; connecting = null; openDelay = 0; pendingOrder = false;
		}
		tab = next;
		rebuildWidgets();
		// On return to contacts, the earlier selection reconnects if its presence allows.
		// container is already -1 here, so selectContact does not take its early return.
		if (tab == Tab.CONTACTS && selectedContact() != null && presence(selected).canConnect()) selectContact(selectedContact());
	}

	@Override protected void init() {
		initialized = true;
		// The panel is at most 660 by 390 with an 8-pixel margin, centred. For a 480 by 270
		// window: w is 464, h is 254, x is 8 and y is 8.
		w = Math.min(width - 16, 660); h = Math.min(height - 16, 390);
		x = (width - w) / 2; y = (height - h) / 2;
		// The left column is 39% of the width, clamped to 126 to 206; 464 gives 180.
		leftWidth = Math.max(126, Math.min(206, w * 39 / 100));
		// With h 254: contactRows is 135 / 38, which is 3, and offerRows is 80 / 27, which is 2.
		// Both are at least 1, so the page divisions below cannot divide by zero.
		contactRows = Math.max(1, (h - 119) / 38); offerRows = Math.max(1, (h - 174) / 27);
		// References from the previous build are cleared, so refreshOrderControls and
		// setInitialFocus cannot touch widgets that rebuildWidgets has already removed or that
		// another tab never creates.
		orderButton = null; lessButton = null; moreButton = null; maxButton = null; search = null; name = null; 

		button(x + w - 27, y + 7, 17, 14, Component.literal("×"), this::onClose, false).setTooltip(Tooltip.create(Component.translatable("gui.done")));
		// The model button is built every time but visible only when calibration controls are
		// enabled.
		button(x + w - 100, y + 7, 68, 14, tr("model"), () -> ClientPlatform.setScreen(minecraft, new PhoneTuningScreen(this)), false).visible = CalibrationControls.enabled("lorvibex");
		// Splits the width between the five tabs with 3-pixel gaps, at most 100 each; w 464 gives
		// (464 - 33) / 5, which is 86.
		int tabWidth = Math.min(100, (w - 33) / 5);
		for (Tab value : Tab.values()) button(x + 9 + value.ordinal() * (tabWidth + 3), y + 32, tabWidth, 19, tr("tab." + value.name().toLowerCase(Locale.ROOT)), () -> switchTab(value), tab == value);
		// Each other tab builds its own widgets and returns, so the contact widgets below are
		// built only on the contacts tab.
		if (tab == Tab.PRODUCTS) { initProducts(); return; }
		if (tab == Tab.ATLAS) { initAtlas(); return; }
		if (tab == Tab.VILLAGES) { initVillages(); return; }
		if (tab == Tab.DELIVERY) { initDelivery(); return; }

		// Keeps the page within the filtered list after contacts were removed or filtered. For 7
		// contacts and 3 rows the last page is 2. For an empty list (0 - 1) / 3 truncates to 0.
		contactPage = Math.min(contactPage, Math.max(0, (contacts().size() - 1) / contactRows));
		// The search box is created once and re-added on each rebuild, so typed text and cursor
		// survive the rebuild that its own responder triggers on every keystroke.
		if (contactSearch == null) {
			contactSearch = new EditBox(font, x + 10, y + 61, leftWidth - 14, 16, tr("search"));
			contactSearch.setMaxLength(64); contactSearch.setHint(tr("search")); contactSearch.setValue(filter);
			contactSearch.setResponder(text -> { filter = text; contactPage = 0; rebuildWidgets(); });
		}
		search = addRenderableWidget(contactSearch);
		// Repositioned on every build because a window resize changes x and leftWidth.
		search.setX(x + 10); search.setY(y + 61); search.setWidth(leftWidth - 14);

		List<Contact> visible = contacts();
		for (int row = 0; row < contactRows; row++) {
			int index = contactPage * contactRows + row;
			if (index >= visible.size()) break;
			Contact contact = visible.get(index);
			// Selection and presence are passed as suppliers, so the button reflects later changes
			// without being rebuilt.
			addRenderableWidget(new PhoneGui.ContactButton(x + 7, y + 83 + row * 38, leftWidth - 8, contact,
				portraits, () -> contact.villager().equals(selected), () -> presence(contact.villager()), b -> selectContact(contact)));
		}
		button(x + 10, y + h - 25, 20, 16, Component.literal("<"), () -> { contactPage--; rebuildWidgets(); }, false).active = contactPage > 0;
		button(x + leftWidth - 26, y + h - 25, 20, 16, Component.literal(">"), () -> { contactPage++; rebuildWidgets(); }, false).active = (contactPage + 1) * contactRows < visible.size();
		button(x + 34, y + h - 25, leftWidth - 64, 16, Component.literal(PhoneGui.fit(villageFilterLabel(), leftWidth - 70)), this::cycleVillage, false)
			.setTooltip(Tooltip.create(tr("village.filter_hint")));

		int rx = x + leftWidth + 12, rw = w - leftWidth - 23;
		Contact contact = selectedContact();
		if (contact == null) return;
		// In rename mode the name box replaces the rename and remove buttons; saveName sends the
		// request, and update() ends the mode when new data arrives.
		if (editing) {
			name = addRenderableWidget(new EditBox(font, rx, y + 62, rw - 51, 18, tr("name")));
			name.setMaxLength(Contact.MAX_NAME); name.setValue(contact.name());
			button(rx + rw - 47, y + 62, 47, 18, tr("save"), this::saveName, true); setInitialFocus(name);
		} else {
			button(rx + rw - 68, y + 62, 46, 16, tr("rename"), () -> { editing = true; rebuildWidgets(); }, false);
			button(rx + rw - 18, y + 62, 18, 16, Component.literal("×"), () -> LorviBexClient.request(PhonePackets.Action.REMOVE, data.id(), selected, ""), false)
				.setTooltip(Tooltip.create(tr("remove_contact")));
		}
		// The offer list and the order controls exist only while the merchant menu from
		// acceptTrade is open.
		if (menu() == null) return;
		MerchantOffers offers = menu().getOffers();
		// Clamps the offer page in the same way as the contact page, in case the offer list
		// shrank.
		offerPage = Math.min(offerPage, Math.max(0, (offers.size() - 1) / offerRows));
		for (int row = 0; row < offerRows; row++) {
			int index = offerPage * offerRows + row;
			if (index >= offers.size()) break;
			addRenderableWidget(new OfferButton(rx, y + 100 + row * 27, rw, index));
		}
		// The offer page arrows appear only when the offers do not fit on one page.
		if (offers.size() > offerRows) {
			button(rx + rw - 38, y + 82, 16, 13, Component.literal("<"), () -> { offerPage--; rebuildWidgets(); }, false).active = offerPage > 0;
			button(rx + rw - 18, y + 82, 16, 13, Component.literal(">"), () -> { offerPage++; rebuildWidgets(); }, false).active = (offerPage + 1) * offerRows < offers.size();
		}
		lessButton = button(rx, y + h - 37, 18, 20, Component.literal("−"), () -> setQuantity(Math.max(1, quantity - 1)), false);
		// Like the search box, the quantity box is kept across rebuilds. Its responder accepts
		// digits only; empty or non-digit text sets quantity to 0, which is invalid, so the next
		// tick's refreshOrderControls turns the text red and disables ordering.
		if (quantityInput == null) {
			quantityInput = new EditBox(font, rx + 22, y + h - 36, 32, 18, tr("quantity"));
			quantityInput.setMaxLength(2); quantityInput.setValue(Integer.toString(quantity));
			quantityInput.setResponder(text -> quantity = !text.isEmpty() && text.chars().allMatch(value -> value >= '0' && value <= '9') ? Integer.parseInt(text) : 0);
			quantityInput.setTooltip(Tooltip.create(tr("quantity_hint")));
		}
		addRenderableWidget(quantityInput);
		quantityInput.setX(rx + 22); quantityInput.setY(y + h - 36); quantityInput.setWidth(32);
		// Plus stops at the quote maximum. If that maximum is 0, Math.min gives 0 and setQuantity
		// raises it back to 1.
		moreButton = button(rx + 58, y + h - 37, 18, 20, Component.literal("+"), () -> setQuantity(Math.min(quote.maximum(), quantity + 1)), false);
		maxButton = button(rx + 80, y + h - 37, 38, 20, tr("quantity_max"), () -> setQuantity(quote.maximum()), false);
		orderButton = button(rx + 122, y + h - 37, Math.max(24, rw - 122), 20, tr("delivery.add"), this::order, true);
		// Sets the active state of the new buttons at once instead of waiting for the next tick.
		refreshOrderControls();
	}

	private void initProducts() {
		if (productSearch == null) {
			productSearch = new EditBox(font, x + 11, y + 61, Math.max(40, w - 265), 17, tr("search_products"));
			productSearch.setMaxLength(64); productSearch.setHint(tr("search_products")); productSearch.setValue(productFilter);
			productSearch.setResponder(value -> { productFilter = value; productPage = 0; rebuildWidgets(); });
		}
		// The product search box is kept across rebuilds, as the contact search is.
		search = addRenderableWidget(productSearch); search.setX(x + 11); search.setY(y + 61); search.setWidth(Math.max(40, w - 265));
		button(x + w - 248, y + 61, 100, 18, Component.literal(PhoneGui.fit(villageFilterLabel(), 90)), this::cycleVillage, false)
			.setTooltip(Tooltip.create(tr("village.filter_hint")));
		// Each press moves to the next sort order and returns to the first page.
		button(x + w - 143, y + 61, 132, 18, tr("sort." + sort.name().toLowerCase(Locale.ROOT)), () -> { sort = sort.next(); productPage = 0; rebuildWidgets(); }, false);

		// Cards are 78 pixels wide and 51 high. With w 464 and h 254: 444 / 78 gives 5 columns and
		// 139 / 51 gives 2 rows, so a page holds 10 cards of width 88.
		productColumns = Math.max(1, (w - 20) / 78); productRows = Math.max(1, (h - 115) / 51);
		int pageSize = productColumns * productRows;
		List<PhoneMarket.Product> entries = products();
		productPage = Math.min(productPage, Math.max(0, (entries.size() - 1) / pageSize));
		int cardWidth = (w - 20) / productColumns;
		// break leaves only the column loop; later rows compute larger indexes and add nothing.
		for (int row = 0; row < productRows; row++) for (int col = 0; col < productColumns; col++) {
			int index = productPage * pageSize + row * productColumns + col;
			if (index >= entries.size()) break;
			addRenderableWidget(new ProductButton(x + 10 + col * cardWidth, y + 87 + row * 51, cardWidth - 3, entries.get(index)));
		}
		button(x + 11, y + h - 25, 21, 16, Component.literal("<"), () -> { productPage--; rebuildWidgets(); }, false).active = productPage > 0;
		button(x + w - 32, y + h - 25, 21, 16, Component.literal(">"), () -> { productPage++; rebuildWidgets(); }, false).active = (productPage + 1) * pageSize < entries.size();
	}

	private void deliveryRequest(DeliveryPackets.Action action, int row, String color) { ClientDelivery.request(data.id(), action, row, color); }

	/**
	 * Keys are absolute cart row indexes, not positions on the page, so they can be compared
	 * directly with delivery.rows().
	 */
	private final Map<Integer, EditBox> cartQuantities = new HashMap<>();
	private PhoneGui.PixelButton cartOrderButton;

	/**
	 * Ordering is allowed only for a non-empty cart that is neither active nor "checking", and
	 * only when every visible box parses to exactly the server's quantity for its row. A box
	 * showing 5 for a row of 4 keeps the button off until Enter commits it and a view with 4
	 * changed to 5 arrives.
	 */
	private void refreshCartOrder() {
		if (cartOrderButton == null) return;
		boolean valid = delivery != null && !delivery.active() && !delivery.status().equals("checking") && !delivery.rows().isEmpty();
		for (Map.Entry<Integer, EditBox> entry : cartQuantities.entrySet()) try {
			valid &= entry.getKey() < delivery.rows().size()
				&& Integer.parseInt(entry.getValue().getValue()) == delivery.rows().get(entry.getKey()).quantity();
		} catch (NumberFormatException ignored) { valid = false; }
		cartOrderButton.active = valid;
	}

	private void editCart(int index, int quantity) {
		// Ignored while the cart is active, for a row index past the cart's end, or for a quantity
		// outside 1 to 64.
		if (delivery != null && !delivery.active() && index < delivery.rows().size() && quantity >= 1 && quantity <= 64)
			ClientDelivery.quantity(data.id(), index, delivery.rows().get(index), quantity);
	}

	/**
	 * Sends the value of the focused cart box. It returns true even when the text does not parse,
	 * so Enter is still consumed.
	 */
	private boolean commitCartQuantity() {
		for (Map.Entry<Integer, EditBox> entry : cartQuantities.entrySet()) if (entry.getValue().isFocused()) {
			try { editCart(entry.getKey(), Integer.parseInt(entry.getValue().getValue())); } catch (NumberFormatException ignored) {}
			return true;
		}
		return false;
	}

	/**
	 * Each cart row takes 41 pixels; h 254 gives 84 / 41, which is 2 rows.
	 */
	private int cartPageSize() { return Math.max(1, (h - 170) / 41); }

	private void initDelivery() {
		cartOrderButton = null; cartQuantities.clear();
		// On the first visit the screen takes the last known view and asks the server to watch the
		// cart, sending "blue" as the color.
		if (delivery == null) {
			delivery = ClientDelivery.view;
			deliveryRequest(DeliveryPackets.Action.WATCH, 0, "blue");
		}
		String color = delivery == null ? "blue" : delivery.color();
		button(x + w - 116, y + 61, 105, 18, tr("delivery.pose"), () -> ClientPlatform.setScreen(minecraft, new BackpackTuningScreen(this)), false).visible = CalibrationControls.enabled("lorvibex");
		// With no view yet, the controls start out editable.
		boolean editable = delivery == null || !delivery.active() && !delivery.status().equals("checking");

		button(x + 11, y + h - 29, 90, 20, tr("delivery.color." + color), () -> {
			List<String> colors = DeliveryService.COLORS;
			// Moves to the next color and wraps. A color missing from COLORS has index -1, which
			// moves to the first.
			deliveryRequest(DeliveryPackets.Action.COLOR, 0, colors.get((colors.indexOf(color) + 1) % colors.size()));
		}, false).active = editable;

		int pageSize = cartPageSize();
		List<DeliveryPackets.Row> rows = delivery == null ? List.of() : delivery.rows();
		// Clamping here also bounds the scroll handler, which only keeps the page at 0 or above.
		cartPage = Math.clamp(cartPage, 0, Math.max(0, (rows.size() - 1) / pageSize));
		for (int r = 0; r < pageSize; r++) {
			int index = cartPage * pageSize + r;
			if (index >= rows.size()) break;
			DeliveryPackets.Row row = rows.get(index);
			int yy = y + 98 + r * 41;
			// Each button captures the row and index at build time. Any change brings a new view,
			// and that view rebuilds this tab.
			button(x + w - 123, yy + 2, 18, 18, Component.literal("-"), () -> editCart(index, row.quantity() - 1), false).active = editable && row.quantity() > 1;
			EditBox amount = addRenderableWidget(new EditBox(font, x + w - 101, yy + 2, 40, 18, tr("delivery.quantity")));
			amount.setMaxLength(2); amount.setValue(Integer.toString(row.quantity()));
			// Typing only recolors the box and refreshes the order button; the value is sent on
			// Enter through commitCartQuantity.
			amount.setResponder(value -> {
				int parsed = 0;
				try { parsed = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
				amount.setTextColor(parsed >= 1 && parsed <= 64 ? PhoneGui.LIGHT : -877681); refreshCartOrder();
			});
			amount.setEditable(editable); amount.setTooltip(Tooltip.create(tr("delivery.quantity_hint")));
			// Registered so that refreshCartOrder and commitCartQuantity can find the box for each
			// row.
			cartQuantities.put(index, amount);
			button(x + w - 57, yy + 2, 18, 18, Component.literal("+"), () -> editCart(index, row.quantity() + 1), false).active = editable && row.quantity() < 64;
			button(x + w - 32, yy + 2, 21, 18, Component.literal("×"), () -> deliveryRequest(DeliveryPackets.Action.REMOVE, index, color), false).active = editable;
		}
		button(x + 106, y + h - 29, 21, 20, Component.literal("<"), () -> { cartPage--; rebuildWidgets(); }, false).active = cartPage > 0;
		button(x + 131, y + h - 29, 21, 20, Component.literal(">"), () -> { cartPage++; rebuildWidgets(); }, false).active = (cartPage + 1) * pageSize < rows.size();
		button(x + w - 167, y + h - 29, 70, 20, tr("delivery.clear"), () -> deliveryRequest(DeliveryPackets.Action.CLEAR, 0, color), false).active = !rows.isEmpty() && editable;
		cartOrderButton = button(x + w - 91, y + h - 29, 80, 20, tr("order"), () -> deliveryRequest(DeliveryPackets.Action.CHECKOUT, 0, color), true);
		refreshCartOrder();
	}

	private void renderDelivery(GuiGraphicsExtractor g) {
		if (delivery == null) { g.text(font, tr("delivery.loading"), x + 12, y + 64, PhoneGui.MUTED, false); return; }
		// Names the cart's village, falling back to delivery.empty when the village is not in the
		// current list.
		Component label = villages.stream().filter(v -> v.id().equals(delivery.village())).findFirst().map(this::villageLabel).orElse(tr("delivery.empty"));
		g.text(font, PhoneGui.fit(label, w - 140), x + 12, y + 64, PhoneGui.INK, false);
		// An active delivery shows received, then space, then approaching or transit, in that
		// order of priority. An inactive one shows the server's status.
		String status = delivery.active() ? delivery.received() ? "received" : delivery.status().equals("space") ? "space"
			: delivery.physical() ? "approaching" : "transit" : delivery.status();
		g.text(font, PhoneGui.fit(tr("delivery.status." + status), w - 24), x + 12, y + 84, PhoneGui.GREEN, false);
		int pageSize = cartPageSize();
		for (int r = 0; r < pageSize; r++) {
			int index = cartPage * pageSize + r;
			if (index >= delivery.rows().size()) break;
			DeliveryPackets.Row row = delivery.rows().get(index);
			int yy = y + 98 + r * 41;
			g.fakeItem(row.result(), x + 12, yy + 3);
			// Totals are the per-trade count times the row quantity; a result count of 3 at
			// quantity 4 shows "× 12".
			g.text(font, PhoneGui.fit(row.result().getHoverName().copy().append(" × " + row.result().getCount() * row.quantity()), Math.max(30, w - 168)), x + 35, yy + 4, PhoneGui.INK, false);
			g.fakeItem(row.costA(), x + 35, yy + 21); g.text(font, "× " + row.costA().getCount() * row.quantity(), x + 54, yy + 26, PhoneGui.MUTED, false);
			if (!row.costB().isEmpty()) { g.fakeItem(row.costB(), x + 103, yy + 21); g.text(font, "× " + row.costB().getCount() * row.quantity(), x + 122, yy + 26, PhoneGui.MUTED, false); }
			g.fill(x + 10, yy + 39, x + w - 10, yy + 40, -3555677);
		}
		if (delivery.active()) {
			PhoneGui.centered(g, Component.translatable("lorvibex.delivery.tracking", ClientDelivery.direction(delivery)), x + w / 2, y + h - 64, PhoneGui.INK);
			PhoneGui.centered(g, Component.translatable("lorvibex.delivery.receive_hint"), x + w / 2, y + h - 49, PhoneGui.MUTED, w - 24);
		} else g.text(font, PhoneGui.fit(tr("delivery.cart_hint"), w - 24), x + 12, y + h - 49, PhoneGui.MUTED, false);
	}

	private void initAtlas() {
		// The side panel is a third of the width, clamped to 124 to 170. For w 464 that is 154,
		// leaving a map 464 - 154 - 27, which is 283, wide. renderAtlas repeats this arithmetic,
		// so the two must stay the same.
		int panel = Math.max(124, Math.min(170, w / 3));
		int mapWidth = w - panel - 27;
		atlas.bounds(x + 10, y + 85, mapWidth, h - 100);
		atlas.prepare(data.contacts(), directory);
		button(x + 10, y + 61, Math.min(98, mapWidth - 45), 18, tr("atlas.dimension"), () -> atlas.nextDimension(data.contacts(), directory), false);
		// The zoom buttons zoom around the map's centre, where scrolling zooms around the pointer.
		button(x + mapWidth - 31, y + 61, 19, 18, Component.literal("−"), () -> atlas.zoom(-1, x + 10 + mapWidth / 2.0, y + 85 + (h - 100) / 2.0), false);
		button(x + mapWidth - 10, y + 61, 19, 18, Component.literal("+"), () -> atlas.zoom(1, x + 10 + mapWidth / 2.0, y + 85 + (h - 100) / 2.0), false);
		int px = x + mapWidth + 20, pw = w - mapWidth - 31;
		button(px, y + h - 57, pw, 18, tr("atlas.fit"), () -> atlas.fit(data.contacts(), directory), false);
		button(px, y + h - 34, pw, 18, tr("atlas.player"), atlas::centerPlayer, false);
	}

	private void initVillages() {
		VillageSnapshot village = selectedVillage();
		// With no village selected the tab shows a grid of village buttons, three columns from a
		// width of 560 and two below it, each row 47 pixels high.
		if (village == null) {
			int columns = w >= 560 ? 3 : 2;
			int rows = Math.max(1, (h - 108) / 47), pageSize = columns * rows;
			villagePage = Math.clamp(villagePage, 0, Math.max(0, (villages.size() - 1) / pageSize));
			for (int row = 0; row < rows; row++) for (int col = 0; col < columns; col++) {
				int index = villagePage * pageSize + row * columns + col;
				if (index >= villages.size()) break;
				VillageSnapshot value = villages.get(index);
				int bw = (w - 20) / columns;
				// Each button shows the village label fitted to its width, followed by its
				// resident count.
				button(x + 10 + col * bw, y + 79 + row * 47, bw - 4, 42, Component.literal(PhoneGui.fit(villageLabel(value), bw - 12))
					.append(" · " + value.census().residents()), () -> filterVillage(value.id()), false).setTooltip(Tooltip.create(villageTooltip(value)));
			}
			button(x + 10, y + h - 25, 20, 16, Component.literal("<"), () -> { villagePage--; rebuildWidgets(); }, false).active = villagePage > 0;
			button(x + w - 30, y + h - 25, 20, 16, Component.literal(">"), () -> { villagePage++; rebuildWidgets(); }, false).active = (villagePage + 1) * pageSize < villages.size();
			return;
		}
		// The back button clears the filter, which returns to the grid.
		button(x + 10, y + 61, 22, 18, Component.literal("<"), () -> filterVillage(null), false).setTooltip(Tooltip.create(tr("village.all")));
		if (villageEditing) {
			// Reuses the box made in beginVillageRename, so typed text survives rebuilds.
			addRenderableWidget(villageName); villageName.setX(x + 37); villageName.setY(y + 61); villageName.setWidth(w - 113);
			// Save stays disabled after a rename is sent, so the request is not sent twice.
			button(x + w - 70, y + 61, 59, 18, tr("save"), this::saveVillageName, true).active = !villageRenamePending;
			setInitialFocus(villageName);
		} else button(x + w - 80, y + 61, 69, 18, tr("village.rename"), this::beginVillageRename, false);
		int half = (w - 23) / 2;
		button(x + 10, y + 123, half, 17, Component.translatable("lorvibex.village.professions_tab", village.census().professionCount()), () -> {
			statisticKind = VillageStatistics.Kind.PROFESSIONS; detailPage = 0; rebuildWidgets();
		}, statisticKind == VillageStatistics.Kind.PROFESSIONS).setTooltip(Tooltip.create(tr("village.quota_header")));
		button(x + 13 + half, y + 123, half, 17, tr("village.members_tab"), () -> showVillageMembers(), statisticKind == VillageStatistics.Kind.MEMBERS);
		int pageSize = villageStatPageSize();
		List<VillageStatistics.Row> rows = VillageStatistics.rows(village, statisticKind);
		// Clamps the detail page for the chosen statistic list, which can be shorter than the
		// previous one.
		detailPage = Math.clamp(detailPage, 0, Math.max(0, (rows.size() - 1) / pageSize));
		button(x + 10, y + h - 25, 48, 16, tr("village.map"), this::showVillageMap, false).setTooltip(Tooltip.create(tr("village.map_hint")));
		button(x + w - 55, y + h - 25, 20, 16, Component.literal("<"), () -> { detailPage--; rebuildWidgets(); }, false).active = detailPage > 0;
		button(x + w - 30, y + h - 25, 20, 16, Component.literal(">"), () -> { detailPage++; rebuildWidgets(); }, false).active = (detailPage + 1) * pageSize < rows.size();
	}

	/**
	 * Shared by initVillages and renderVillages, so card positions and paging agree.
	 */
	private int villageStatColumns() { return w >= 560 ? 3 : 2; }
	/**
	 * With w 464 and h 254: 2 columns times 84 / 27 rows gives 6 cards a page.
	 */
	private int villageStatPageSize() { return villageStatColumns() * Math.max(1, (h - 170) / 27); }

	private Component villageTooltip(VillageSnapshot village) {
		return villageLabel(village).copy()
			.append("\n").append(Component.literal(village.dimension() + " · " + village.center().getX() + ", " + village.center().getY() + ", " + village.center().getZ()))
			.append("\n").append(Component.translatable("lorvibex.village.seen", village.lastSeen() / 24000L + 1, village.lastSeen() % 24000L));
	}

	private void beginVillageRename() {
		VillageSnapshot village = selectedVillage();
		if (village == null) return;
		// Creates a new box holding the current name each time a rename starts, so an earlier
		// abandoned edit is not reused.
		villageEditing = true; villageRenamePending = false;
		villageName = new EditBox(font, x + 37, y + 61, w - 113, 18, tr("village.rename"));
		villageName.setMaxLength(VillageSnapshot.MAX_NAME); villageName.setValue(village.name()); villageName.setHint(tr("village.name_hint"));
		rebuildWidgets();
	}

	private void saveVillageName() {
		if (villageName != null && villageFilter != null && !villageRenamePending) {
			// The box stays open until villages() sees the new name, Escape is pressed, or the tab
			// or filter changes.
			villageRenamePending = true;
			LorviBexClient.request(PhonePackets.Action.RENAME_VILLAGE, data.id(), villageFilter, villageName.getValue());
			rebuildWidgets();
		}
	}

	public void showVillageMap() {
		VillageSnapshot village = selectedVillage();
		if (village == null) return;
		// Switching first builds the atlas widgets and bounds, and then the map focuses on the
		// village.
		switchTab(Tab.ATLAS);
		atlas.focus(village);
	}

	private void chooseProduct(PhoneMarket.Product product) {
		// Setting tab directly, instead of calling switchTab, sends no CLOSE and skips the
		// reconnect to the previous contact. Setting wantedProduct first stops selectContact's
		// early return for an already bound seller.
		wantedProduct = product; tab = Tab.CONTACTS; editing = false; filter = ""; contactPage = 0;
		selectContact(product.seller());
		// Empties a box that still holds old search text; its responder then rebuilds with the
		// filter already cleared.
		if (contactSearch != null && !contactSearch.getValue().isEmpty()) contactSearch.setValue("");
	}

	/**
	 * Sends the new name; editing ends when update() brings new phone data.
	 */
	private void saveName() { if (selected != null && name != null) LorviBexClient.request(PhonePackets.Action.RENAME, data.id(), selected, name.getValue()); }

	@Override protected void setInitialFocus() {
		// Focus priority: the village rename box, then the contact name box, then the tab's search
		// box.
		if (villageEditing && villageName != null) setInitialFocus(villageName);
		else if (editing && name != null) setInitialFocus(name);
		else if (search != null) setInitialFocus(search);
		else clearFocus();
	}

	@Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Button 0 (the left button) pressed on the map starts an atlas drag, or a pin click on
		// release. Elsewhere, and other buttons, reach the widgets.
		if (tab == Tab.ATLAS && event.button() == 0 && atlas.press(event.x(), event.y())) { setDragging(true); return true; }
		return super.mouseClicked(event, doubleClick);
	}

	@Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		// Lets the atlas take a drag it started; otherwise the widgets get it.
		if (tab == Tab.ATLAS && atlas.drag(event.x(), event.y(), dx, dy)) return true;
		return super.mouseDragged(event, dx, dy);
	}

	@Override public boolean mouseReleased(MouseButtonEvent event) {
		// While an atlas drag is active, the release always ends it and is consumed, even when no
		// pin was hit.
		if (tab == Tab.ATLAS && atlas.dragging()) {
			PhoneAtlas.Pick pick = atlas.release();
			setDragging(false);
			if (pick != null) {
				// A village pin filters to that village and then opens the villages tab.
				if (pick.village()) { filterVillage(pick.id()); switchTab(Tab.VILLAGES); }
				else {
					Optional<Contact> contact = data.contacts().stream().filter(c -> c.villager().equals(pick.id())).findFirst();
					// A contact pin opens that contact on the contacts tab, set directly so no
					// CLOSE is sent. A pin whose id is not a stored contact does nothing.
					contact.ifPresent(c -> { tab = Tab.CONTACTS; selectContact(c); });
				}
			}
			return true;
		}
		return super.mouseReleased(event);
	}

	@Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		// Scrolling outside the panel, or over the title and tab row above y + 52, goes to the
		// default handler.
		if (mx < x || mx > x + w || my < y + 52 || my > y + h) return super.mouseScrolled(mx, my, sx, sy);
		if (tab == Tab.ATLAS) { if (atlas.contains(mx, my)) atlas.zoom(sy, mx, my); return true; }
		// Scrolling up, a positive sy, moves to the previous page; scrolling down moves to the
		// next.
		int direction = sy > 0 ? -1 : sy < 0 ? 1 : 0;
		// Here the page is only kept at 0 or above; initDelivery clamps the upper end during the
		// rebuild. The village pages work the same way.
		if (tab == Tab.DELIVERY) { cartPage = Math.max(0, cartPage + direction); rebuildWidgets(); return true; }
		if (tab == Tab.VILLAGES) {
			if (selectedVillage() == null) villagePage = Math.max(0, villagePage + direction);
			else detailPage = Math.max(0, detailPage + direction);
			rebuildWidgets(); return true;
		}
		// On contacts, the pointer's side chooses what scrolls: the contact list left of
		// leftWidth, offers on the right when a menu is bound. Both are clamped to their last
		// page.
		if (tab == Tab.PRODUCTS) productPage = Math.max(0, Math.min(Math.max(0, (products().size() - 1) / Math.max(1, productColumns * productRows)), productPage + direction));
		else if (mx < x + leftWidth) contactPage = Math.max(0, Math.min(Math.max(0, (contacts().size() - 1) / contactRows), contactPage + direction));
		else if (menu() != null) offerPage = Math.max(0, Math.min(Math.max(0, (menu().getOffers().size() - 1) / offerRows), offerPage + direction));
		rebuildWidgets();
		return true;
	}

	private void selectContact(Contact contact) {
		// Picking the contact that is already open does nothing, unless a product is waiting for
		// its offer to be preselected.
		if (contact.villager().equals(selected) && menu() != null && wantedProduct == null) return;
		selected = contact.villager(); container = -1; pendingOrder = false; feedback = Component.empty(); editing = false;
		// A connectable contact starts a 220-tick timeout and a 5-tick delay before tick sends
		// OPEN. Otherwise the presence text is shown as feedback.
		if (presence(selected).canConnect()) { connecting = selected; connectingTicks = 220; openDelay = 5; }
		else { connecting = null; openDelay = 0; feedback = PhoneGui.presence(presence(selected)); feedbackTicks = 100; }
		rebuildWidgets();
	}

	private void setQuantity(int value) {
		// Clamped to 1 through ORDER_LIMIT, and the box text is updated to match.
		quantity = Math.clamp(value, 1, TradeQuote.ORDER_LIMIT);
		if (quantityInput != null) quantityInput.setValue(Integer.toString(quantity));
	}

	private void selectOffer(int index) { offerIndex = index; setQuantity(1); refreshOrderControls(); }

	private void refreshOrderControls() {
		// Recomputed on each call from the bound menu and the chosen offer; tick calls this every
		// tick while the order button exists, so stock changes show up.
		quote = TradeQuote.delivery(menu(), offerIndex);
		boolean available = !pendingOrder && connecting == null;
		// With a quote maximum of 5 and a quantity of 6, the order and plus buttons are off and
		// the text turns red.
		boolean valid = quantity >= 1 && quantity <= quote.maximum();
		if (orderButton != null) orderButton.active = available && valid;
		if (lessButton != null) lessButton.active = available && quantity > 1;
		if (moreButton != null) moreButton.active = available && quantity < quote.maximum();
		if (maxButton != null) { maxButton.active = available && quote.maximum() > 0;
			maxButton.setTooltip(Tooltip.create(Component.translatable("lorvibex.quantity_limit", quote.maximum(), quote.stock()).append("\n")
				.append(tr("quantity_limit." + quote.limit().name().toLowerCase(Locale.ROOT)))));
		}
		if (quantityInput != null) { quantityInput.setEditable(available); quantityInput.setTextColor(valid ? PhoneGui.INK : PhoneGui.RED); }
	}

	private void order() {
		// Refreshing first checks the quantity against the current stock, not an older quote.
		refreshOrderControls();
		MerchantMenu menu = menu();
		if (menu != null && selected != null && !pendingOrder && connecting == null && quantity >= 1 && quantity <= quote.maximum()) {
			// pendingOrder blocks another submit until a trade view with a result, the 100-tick
			// feedback timeout, or the loss of the container clears it.
			pendingOrder = true;
			feedback = tr("ordering");
			feedbackTicks = 100;
			refreshOrderControls();
			LorviBexClient.order(new PhonePackets.Order(data.id(), selected, container, offerIndex, quantity));
		}
	}

	// key 257 (Enter) confirms the focused input, key 256 (Escape) cancels village renaming
	@Override public boolean keyPressed(KeyEvent event) {
		// Enter on the delivery tab is consumed only when a cart quantity box has focus.
		if (tab == Tab.DELIVERY && event.key() == 257 && commitCartQuantity()) return true;
		if (villageEditing) {
			if (event.key() == 257) { saveVillageName(); return true; }
			if (event.key() == 256) { villageEditing = false; villageRenamePending = false; rebuildWidgets(); return true; }
		}
		if (editing && event.key() == 257) { saveName(); return true; }
		// Enter in the quantity box places the order.
		if (tab == Tab.CONTACTS && quantityInput != null && quantityInput.isFocused() && event.key() == 257) { order(); return true; }
		if (LorviBexClient.TUNE_KEY.matches(event)) { ClientPlatform.setScreen(minecraft, new PhoneTuningScreen(this)); return true; }
		return super.keyPressed(event);
	}

	public void tick() {
		if (minecraft.player == null) { onClose(); return; }
		// The screen closes once the player stops holding the phone this screen belongs to.
		PhoneData held = PhoneItem.held(minecraft.player).get(LorviBex.PHONE_DATA);
		if (held == null || !held.id().equals(data.id())) { onClose(); return; }
		// A WATCH request goes out on every 60th tick while the screen is open.
		if (++watchTicks % 60 == 0) LorviBexClient.request(PhonePackets.Action.WATCH, data.id(), new UUID(0, 0), "");
		// OPEN is sent only on the tick the delay reaches zero; the decrement runs only while the
		// delay is above zero.
		if (openDelay > 0 && --openDelay == 0 && connecting != null) LorviBexClient.request(PhonePackets.Action.OPEN, data.id(), connecting, "");
		// If the merchant menu has gone, the container is unbound so menu() stops matching and the
		// trade widgets are dropped.
		if (container >= 0 && menu() == null) { container = -1; pendingOrder = false; rebuildWidgets(); }
		if (!initialSelectionSent && tab == Tab.CONTACTS && selected == null && connecting == null && !data.contacts().isEmpty()) {
			initialSelectionSent = true;
			// Picks the first connectable contact, or else the first contact. The flag limits this
			// to one pick per screen.
			selectContact(data.contacts().stream().filter(c -> presence(c.villager()).canConnect()).findFirst().orElse(data.contacts().getFirst()));
		}
		// A connection still open after 220 ticks is dropped and reported as unavailable.
		if (connecting != null && --connectingTicks <= 0) { connecting = null; feedback = tr("unavailable"); feedbackTicks = 100; }
		if (orderButton != null) refreshOrderControls();
		// When feedback expires, any order still waiting is released, so the order button can be
		// used again.
		if (feedbackTicks > 0 && --feedbackTicks == 0) { feedback = Component.empty(); pendingOrder = false; }
		if (tab == Tab.ATLAS) atlas.tick(data.id());
	}

	@Override public boolean isPauseScreen() { return false; }

	/**
	 * Releases the atlas when the screen is removed; onClose releases it as well.
	 */
	@Override public void removed() { atlas.close(); }

	@Override public void onClose() {
		if (minecraft.player != null) {
			// Tells the server to close the trade and stop watching, both with a zero UUID, and
			// closes the merchant menu if one is bound.
			LorviBexClient.request(PhonePackets.Action.CLOSE, data.id(), new UUID(0, 0), "");
			LorviBexClient.request(PhonePackets.Action.UNWATCH, data.id(), new UUID(0, 0), "");
			if (menu() != null) minecraft.player.closeContainer();
		}
		connecting = null; openDelay = 0; pendingOrder = false;
		atlas.close();
		super.onClose();
	}

	@Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
		super.extractBackground(g, mx, my, delta);
		PhoneGui.frame(g, x, y, w, h);
		g.text(font, tr("phone_title"), x + 14, y + 10, -923443, false);
		// Each tab draws its own text and items here, while its widgets are drawn by
		// extractRenderState.
		if (tab == Tab.PRODUCTS) renderProducts(g);
		else if (tab == Tab.ATLAS) renderAtlas(g, mx, my);
		else if (tab == Tab.VILLAGES) renderVillages(g, mx, my);
		else if (tab == Tab.DELIVERY) renderDelivery(g);
		else renderContacts(g);
	}

	@Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
		g.nextStratum();
		super.extractRenderState(g, mx, my, delta);
	}

	private void renderContacts(GuiGraphicsExtractor g) {
		// Two 1-pixel lines form the divider between the contact list and the detail pane.
		g.fill(x + leftWidth + 3, y + 57, x + leftWidth + 4, y + h - 7, -5398397);
		g.fill(x + leftWidth + 4, y + 57, x + leftWidth + 5, y + h - 7, PhoneGui.LIGHT);

		int rx = x + leftWidth + 12, rw = w - leftWidth - 23;
		MerchantMenu menu = menu();
		Contact contact = selectedContact();
		if (contact == null) {
			PhoneGui.centered(g, tr("select_contact"), rx + rw / 2, y + h / 2, PhoneGui.INK);
			if (data.contacts().isEmpty()) {
				g.text(font, tr("no_contacts"), x + 13, y + 97, PhoneGui.MUTED, false);
				PhoneGui.centered(g, tr("register_hint"), rx + rw / 2, y + h / 2 + 18, PhoneGui.MUTED);
			}
			return;
		}
		if (!editing) g.text(font, PhoneGui.fit(PhoneGui.label(contact), rw - 75), rx, y + 66, PhoneGui.INK, false);
		g.text(font, PhoneGui.fit(PhoneGui.profession(contact).copy().append(" · ").append(PhoneGui.region(contact)), rw - 44), rx, y + 82, PhoneGui.MUTED, false);
		// With no merchant menu the pane shows the portrait and presence, and the position when
		// the directory has one and the contact is not MISSING.
		if (menu == null) {
			ContactPresence status = presence(selected);
			portraits.draw(g, contact, rx + rw / 2 - 24, y + 101, 48, PhoneGui.PAPER, true, status);
			PhoneGui.centered(g, connecting != null ? tr("connecting") : PhoneGui.presence(status), rx + rw / 2, y + 155,
				status == ContactPresence.DEAD ? -8947599 : PhoneGui.MUTED);
			PhonePackets.ContactView view = directory.get(selected);
			if (view != null && view.presence() != ContactPresence.MISSING)
				PhoneGui.centered(g, PhoneGui.fit(Component.literal(view.position().getX() + ", " + view.position().getY() + ", " + view.position().getZ()), rw), rx + rw / 2, y + 168, PhoneGui.MUTED);
		} else {
			int level = menu.getTraderLevel();
			g.text(font, Component.translatable("merchant.level." + level), rx, y + 91, PhoneGui.GREEN, false);
			// Below level 5 the bar fills by progress through the level's XP range. With
			// hypothetical bounds of 10 and 70, XP of 40 and a 100-pixel bar, it fills 100 × 30 /
			// 60, which is 50 pixels.
			if (level < 5) {
				int start = VillagerData.getMinXpPerLevel(level), end = VillagerData.getMaxXpPerLevel(level);
				int labelWidth = font.width(Component.translatable("merchant.level." + level));
				int barWidth = Math.max(16, rw - labelWidth - 58), bx = rx + labelWidth + 7;
				g.fill(bx, y + 93, bx + barWidth, y + 97, -5660800);
				g.fill(bx, y + 93, bx + Math.max(0, Math.min(barWidth, barWidth * (menu.getTraderXp() - start) / Math.max(1, end - start))), y + 96, -10643119);
			}
			if (offerIndex < menu.getOffers().size()) {
				MerchantOffer offer = menu.getOffers().get(offerIndex);
				// A quantity of 0 from invalid input shows zero totals, and the total text is
				// green only for a valid quantity.
				int count = Math.max(0, quantity);
				MutableComponent limit = Component.translatable("lorvibex.quantity_limit", quote.maximum(), quote.stock());
				MutableComponent total = Component.translatable("lorvibex.quantity_total", count * offer.getResult().getCount(), count * offer.getCostA().getCount(), offer.getCostA().getHoverName());
				if (!offer.getCostB().isEmpty()) total.append(" + ").append(offer.getCostB().getHoverName()).append(" × " + count * offer.getCostB().getCount());
				g.text(font, PhoneGui.fit(limit, rw), rx, y + h - 61, PhoneGui.MUTED, false);
				g.text(font, PhoneGui.fit(total, rw), rx, y + h - 49, quantity >= 1 && quantity <= quote.maximum() ? PhoneGui.GREEN : PhoneGui.RED, false);
			}
		}
		g.text(font, PhoneGui.fit(feedback, rw), rx, y + h - 12, PhoneGui.MUTED, false);
	}

	private void renderProducts(GuiGraphicsExtractor g) {
		int pageSize = Math.max(1, productColumns * productRows);
		// The page count rounds up: 23 products at 10 a page is 3 pages, and an empty list still
		// shows 1.
		PhoneGui.centered(g, Component.translatable("lorvibex.products_count", products().size(), productPage + 1, Math.max(1, (products().size() + pageSize - 1) / pageSize)), x + w / 2, y + h - 21, PhoneGui.MUTED);
		if (products().isEmpty()) PhoneGui.centered(g, tr("products_empty"), x + w / 2, y + h / 2, PhoneGui.MUTED);
	}

	private void renderVillages(GuiGraphicsExtractor g, int mx, int my) {
		VillageSnapshot village = selectedVillage();
		if (village == null) {
			g.text(font, tr("village.all"), x + 12, y + 64, PhoneGui.INK, false);
			if (villages.isEmpty()) PhoneGui.centered(g, PhoneGui.fit(tr("village.discover_hint"), w - 28), x + w / 2, y + h / 2, PhoneGui.MUTED);
			return;
		}
		VillageSnapshot.Census census = village.census();
		VillageGrowth.Benefits benefits = village.benefits();
		if (!villageEditing) g.text(font, PhoneGui.fit(villageLabel(village), w - 128), x + 38, y + 66, PhoneGui.INK, false);
		Component stage = tr("village.stage." + benefits.stage().name().toLowerCase(Locale.ROOT));
		MutableComponent economy = Component.translatable("lorvibex.village.benefits",
			String.format(Locale.ROOT, "%.1f", benefits.discount() * 100), String.format(Locale.ROOT, "%.2f", benefits.supply()));
		g.text(font, PhoneGui.fit(stage.copy().append(" · ").append(economy), w - 24), x + 12, y + 83, PhoneGui.GREEN, false);
		// Hovering over the stage line shows the stage, benefits, progress, charter state and
		// milestones.
		if (mx >= x + 10 && mx < x + w - 10 && my >= y + 80 && my < y + 94) PhoneGui.tooltip(g, mx, my, stage, economy,
			Component.translatable("lorvibex.village.progress", census.professionCount(), benefits.contribution()),
			tr(charter ? "village.charter_yes" : "village.charter_no"), tr("village.milestones"));

		statistics.summary(g, village, x + 10, y + 94, w - 20, mx, my);
		int columns = villageStatColumns(), pageSize = villageStatPageSize(), bw = (w - 20) / columns;
		List<VillageStatistics.Row> rows = VillageStatistics.rows(village, statisticKind);
		for (int i = 0; i < pageSize; i++) {
			int index = detailPage * pageSize + i;
			if (index >= rows.size()) break;
			// Cards fill the page row by row: i % columns gives the column and i / columns the
			// row.
			statistics.card(g, rows.get(index), x + 10 + (i % columns) * bw, y + 146 + (i / columns) * 27, bw - 4, mx, my);
		}
		MutableComponent seen = Component.translatable("lorvibex.village.seen", village.lastSeen() / 24000L + 1, village.lastSeen() % 24000L)
			.append(" · ").append(tr(village.complete() ? "village.complete_census" : "village.partial_census"));
		// The footer shows page N of the rounded-up page count, then when the village was last
		// seen.
		String footer = (detailPage + 1) + " / " + Math.max(1, (rows.size() + pageSize - 1) / pageSize) + " · " + PhoneGui.fit(seen, Math.max(20, w - 210));
		PhoneGui.centered(g, footer, x + w / 2, y + h - 21, PhoneGui.MUTED);
		if (mx >= x + 60 && mx < x + w - 60 && my >= y + h - 28) PhoneGui.tooltip(g, mx, my, seen, villageTooltip(village));
	}

	private void renderAtlas(GuiGraphicsExtractor g, int mx, int my) {
		// Recomputes the same layout as initAtlas.
		int panel = Math.max(124, Math.min(170, w / 3));
		int mapWidth = w - panel - 27;
		int px = x + mapWidth + 20, pw = w - mapWidth - 31;
		atlas.render(g, data.contacts(), directory, selected, villageFilter, mx, my);
		g.text(font, tr("atlas.title"), px, y + 66, PhoneGui.INK, false);
		g.fill(px, y + 80, px + pw, y + 81, -6189972);
		g.text(font, PhoneGui.fit(tr("atlas.hint"), pw), px, y + 88, PhoneGui.MUTED, false);
		VillageSnapshot village = selectedVillage();
		Contact c = selectedContact();
		// The side panel describes the filtered village, or else the selected contact when there
		// is no filter.
		if (village != null) {
			g.fakeItem(new ItemStack(Items.BELL), px + pw / 2 - 8, y + 108);
			PhoneGui.centered(g, PhoneGui.fit(villageLabel(village), pw), px + pw / 2, y + 132, PhoneGui.GREEN);
			PhoneGui.centered(g, Component.translatable("lorvibex.village.map_area", VillageLedger.RADIUS, village.census().residents()), px + pw / 2, y + 145, PhoneGui.MUTED);
		} else if (c != null) {
			portraits.draw(g, c, px + pw / 2 - 16, y + 105, 32, PhoneGui.PAPER, true, presence(c.villager()));
			PhoneGui.centered(g, PhoneGui.fit(PhoneGui.label(c), pw), px + pw / 2, y + 143, PhoneGui.INK);
			PhoneGui.centered(g, PhoneGui.presence(presence(c.villager())), px + pw / 2, y + 155, PhoneGui.MUTED);
		}
		if (h >= 260) g.text(font, PhoneGui.fit(Component.translatable("lorvibex.atlas.center", (int) atlas.centerX(), (int) atlas.centerZ()), pw), px, y + h - 72, PhoneGui.MUTED, false);
	}

	private final class ProductButton extends Button {
		private final PhoneMarket.Product product;
		ProductButton(int bx, int by, int bw, PhoneMarket.Product product) {
			super(bx, by, bw, 48, product.offer().getResult().getHoverName(), b -> chooseProduct(product), DEFAULT_NARRATION);
			// A seller who cannot connect makes the card inactive, so it cannot be clicked.
			this.product = product; active = product.presence().canConnect();
		}
		@Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
			int bx = getX(), by = getY(), bw = getWidth();
			MerchantOffer offer = product.offer();
			int fill = isHoveredOrFocused() ? -792112 : -2832214;
			PhoneGui.inset(g, bx, by, bw, 48, fill);
			item(g, offer.getResult(), bx + 5, by + 4, mx, my);
			g.text(font, "←", bx + 29, by + 8, PhoneGui.MUTED, false);
			item(g, offer.getCostA(), bx + bw - 24, by + 4, mx, my);
			g.text(font, PhoneGui.fit(offer.getResult().getHoverName(), bw - 7), bx + 4, by + 23, PhoneGui.INK, false);
			g.text(font, PhoneGui.fit(PhoneGui.label(product.seller()), bw - 25), bx + 4, by + 35, PhoneGui.MUTED, false);
			// Stock is maxUses minus uses, kept at 0 or above, and shown as × when the offer is
			// out of stock.
			String stock = offer.isOutOfStock() ? "×" : Integer.toString(Math.max(0, offer.getMaxUses() - offer.getUses()));
			g.text(font, stock, bx + bw - font.width(stock) - 3, by + 35, offer.isOutOfStock() ? PhoneGui.RED : PhoneGui.GREEN, false);
			if (product.presence() == ContactPresence.SLEEPING) g.text(font, "zZZ", bx + bw - 22, by + 15, -12227968, false);
			if (isHoveredOrFocused()) PhoneGui.tooltip(g, mx, my, offer.getResult().getHoverName(), PhoneGui.label(product.seller()).copy().append(" · ").append(PhoneGui.presence(product.presence())),
				offer.getCostA().getHoverName().copy().append(" × " + offer.getCostA().getCount()).append(offer.getCostB().isEmpty() ? Component.empty()
					: Component.literal(" + ").append(offer.getCostB().getHoverName()).append(" × " + offer.getCostB().getCount())), tr("product_quote"));
		}
	}

	private final class OfferButton extends Button {
		private final int index;
		OfferButton(int bx, int by, int bw, int index) {
			super(bx, by, bw, 25, Component.translatable("lorvibex.choose_offer", index + 1), b -> selectOffer(index), DEFAULT_NARRATION);
			this.index = index;
		}
		@Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
			// The offer is read from the live menu every frame. If the menu has gone or the offers
			// have shrunk since the last build, nothing is drawn.
			MerchantMenu menu = menu();
			if (menu == null || index >= menu.getOffers().size()) return;
			MerchantOffer offer = menu.getOffers().get(index);
			int bx = getX(), by = getY(), bw = getWidth();
			boolean picked = index == offerIndex;
			int fill = picked ? -1644087 : isHoveredOrFocused() ? -792112 : -2963800;
			PhoneGui.inset(g, bx, by, bw, 25, fill);
			if (picked) g.fill(bx, by, bx + 2, by + 25, PhoneGui.GREEN);
			item(g, offer.getCostA(), bx + 5, by + 4, mx, my);
			if (!offer.getCostB().isEmpty()) { g.text(font, "+", bx + 24, by + 8, PhoneGui.MUTED, false); item(g, offer.getCostB(), bx + 32, by + 4, mx, my); }
			g.text(font, "→", bx + 53, by + 8, offer.isOutOfStock() ? PhoneGui.RED : PhoneGui.MUTED, false);
			item(g, offer.getResult(), bx + 68, by + 4, mx, my);
			int labelWidth = bw - 94;
			g.text(font, PhoneGui.fit(offer.getResult().getHoverName(), labelWidth), bx + 91, by + 4, PhoneGui.INK, false);
			g.text(font, PhoneGui.fit(offer.isOutOfStock() ? tr("sold_out") : Component.translatable("lorvibex.stock", Math.max(0, offer.getMaxUses() - offer.getUses())), labelWidth), bx + 91, by + 15, offer.isOutOfStock() ? PhoneGui.RED : PhoneGui.MUTED, false);
		}
	}

	private void item(GuiGraphicsExtractor g, ItemStack item, int ix, int iy, int mx, int my) {
		g.fakeItem(item, ix, iy); g.itemDecorations(font, item, ix, iy);
		// The item's tooltip is shown while the pointer is inside its 16 by 16 square.
		if (mx >= ix && mx < ix + 16 && my >= iy && my < iy + 16) g.setTooltipForNextFrame(font, item, mx, my);
	}
}
