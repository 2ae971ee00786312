/*
 * Serves the server side of the phone: it sends a held phone's contact list and village data,
 * answers map requests and expires watches. watch starts a 100-tick subscription that publishes at
 * once, and tick then republishes every 20 ticks while the player is online and still holds that
 * phone. publish and atlas each drop repeat calls within 5 ticks per player, and the village
 * census runs at most once per 100 ticks per player, shared between publish and tick. tick also
 * drops state for players who left, and clear empties it all.
 */
package dev.lorvibex.trade;

import dev.lorvibex.network.PhonePackets;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.ContactPresence;
import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.platform.Platform;
import dev.lorvibex.village.VillageLedger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;

public final class ContactDirectory {
	/**
	 * until is the server tick count after which the watch is dropped.
	 */
	private record Watch(UUID phone, int until) {
	}

	/**
	 * At most one watch per player; a new watch replaces the old one.
	 */
	private static final Map<UUID, Watch> WATCHERS = new HashMap<>();
	private static final Map<UUID, Integer> ATLAS_REQUESTS = new HashMap<>();
	private static final Map<UUID, Integer> DIRECTORY_SENDS = new HashMap<>();
	private static final Map<UUID, Integer> CENSUS_TICKS = new HashMap<>();

	private ContactDirectory()
	{
	}

	/**
	 * A watch only starts while the player holds the phone with this id; started at tick 1000, it
	 * lasts through tick 1100 and is removed at 1101.
	 */
	public static void watch(ServerPlayer player, UUID phone)
	{
		if (!held(player, phone)) {
			return;
		}
		WATCHERS.put(player.getUUID(), new Watch(phone, player.level().getServer().getTickCount() + 100));
		publish(player, phone);
	}

	public static void unwatch(ServerPlayer player)
	{
		WATCHERS.remove(player.getUUID());
	}

	/**
	 * True only when the player holds a phone whose stored id matches.
	 */
	private static boolean held(ServerPlayer player, UUID id)
	{
		ItemStack phone = PhoneItem.held(player);
		return !phone.isEmpty() && PhoneItem.data(phone).id().equals(id);
	}

	public static void publish(ServerPlayer player, UUID id)
	{
		if (!held(player, id)) {
			return;
		}
	int tick = player.level().getServer().getTickCount();
	Integer previous = DIRECTORY_SENDS.get(player.getUUID());
	// Drops a request less than 5 ticks after the last one; a send at tick 200 blocks tick 203 but
	// not 205.
	if (previous != null && tick - previous < 5) {
		return;
	}
	DIRECTORY_SENDS.put(player.getUUID(), tick);
	VillageLedger villages = VillageLedger.get(player.level().getServer());
	Integer lastCensus = CENSUS_TICKS.get(player.getUUID());
	// The census time is shared with tick, so neither path observes more often than every 100
	// ticks.
	if (lastCensus == null || tick - lastCensus >= 100) {
		villages.observe(player);
		CENSUS_TICKS.put(player.getUUID(), tick);
	}
	PhoneData data = PhoneItem.data(PhoneItem.held(player));
	MinecraftServer server = player.level().getServer();
	VillagerIndex index = VillagerIndex.get(server);
	ArrayList<PhonePackets.ContactView> views = new ArrayList<>();
	for (Contact contact : data.contacts()) {
			// The index gives the last known place; a loaded villager entity found in any level
			// refreshes that entry before it is read again.
			VillagerIndex.Location location = index.find(contact.villager());
			Villager live = null;
			for (ServerLevel level : server.getAllLevels()) {
				if (level.getEntity(contact.villager()) instanceof Villager v) {
					live = v;
					break;
				}
			}
			if (live != null) {
				index.register(live);
				location = index.find(contact.villager());
			}
			// Chosen in order: no index entry is MISSING, a dead entry DEAD, no loaded entity
			// UNLOADED, then SLEEPING, BUSY when trading with another player, else AVAILABLE; an
			// alive, loaded, awake villager trading with this player counts as AVAILABLE.
			ContactPresence presence = location == null ? ContactPresence.MISSING :
					!location.alive() ? ContactPresence.DEAD :
					live == null ? ContactPresence.UNLOADED :
					live.isSleeping() ? ContactPresence.SLEEPING :
					live.getTradingPlayer() != null && live.getTradingPlayer() != player ? ContactPresence.BUSY :
					ContactPresence.AVAILABLE;
			// With no index entry the view falls back to the player's dimension, the origin and
			// empty offers.
			views.add(new PhonePackets.ContactView(contact.villager(), presence,
					location == null ? player.level().dimension().identifier() : location.dimension(),
					location == null ? BlockPos.ZERO : location.position(),
					location == null ? new MerchantOffers() : location.offers()));
	}
		// Maps the 3x3 chunks around the player before the packets go out.
		ContactAtlas.get(server).captureAround(player.level(), player.blockPosition());
		Platform.ServerPlayNetworking.send(player, new PhonePackets.Directory(id, views));
	// Only contacts the ledger places in a village appear in the membership map.
	HashMap<UUID, UUID> membership = new HashMap<>();
	for (Contact contact : data.contacts()) {
		UUID village = villages.villageOf(contact.villager());
		if (village != null) {
			membership.put(contact.villager(), village);
		}
	}
	Platform.ServerPlayNetworking.send(player, new PhonePackets.Villages(id, villages.hasCharter(player.getUUID()), villages.known(player.getUUID()), membership));
	}

	public static void atlas(ServerPlayer player, PhonePackets.AtlasRequest request)
	{
		if (!held(player, request.phone())) {
			return;
		}
		int tick = player.level().getServer().getTickCount();
		Integer previous = ATLAS_REQUESTS.get(player.getUUID());
		// Uses its own 5-tick throttle map, separate from directory sends.
		if (previous != null && tick - previous < 5) {
			return;
		}
		ATLAS_REQUESTS.put(player.getUUID(), tick);
		MinecraftServer server = player.level().getServer();
		PhoneData data = PhoneItem.data(PhoneItem.held(player));
		VillagerIndex index = VillagerIndex.get(server);
		// A dimension may be viewed only if it is the player's own, holds an indexed contact, or
		// holds a village the player knows.
		boolean allowed = player.level().dimension().identifier().equals(request.dimension())
				|| data.contacts().stream().map(c -> index.find(c.villager())).anyMatch(l -> l != null && l.dimension().equals(request.dimension()))
				|| VillageLedger.get(server).known(player.getUUID()).stream().anyMatch(v -> v.dimension().equals(request.dimension()));
		if (!allowed) {
			return;
		}
		// An unknown dimension id yields no level and no reply.
		ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, request.dimension()));
		if (level != null) {
			Platform.ServerPlayNetworking.send(player, ContactAtlas.get(server).view(level, request));
		}
	}

	public static void tick(MinecraftServer server)
	{
	// Every 100 ticks, phone holders are observed unless publish already did so within the last
	// 100 ticks.
	if (server.getTickCount() % 100 == 0) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!PhoneItem.held(player).isEmpty()) {
				Integer previous = CENSUS_TICKS.get(player.getUUID());
				if (previous == null || server.getTickCount() - previous >= 100) {
					VillageLedger.get(server).observe(player);
					CENSUS_TICKS.put(player.getUUID(), server.getTickCount());
				}
			}
		}
	}
	WATCHERS.entrySet().removeIf(entry -> {
			ServerPlayer watched = server.getPlayerList().getPlayer(entry.getKey());
			// Drops watches whose player left, whose time ran out, or whose player no longer holds
			// that phone; this runs before the publish loop, so every watcher left is online.
			return watched == null || entry.getValue().until < server.getTickCount() || !held(watched, entry.getValue().phone);
		});
		if (server.getTickCount() % 20 == 0) {
			for (Map.Entry<UUID, Watch> entry : WATCHERS.entrySet()) {
				// publish may still skip a send because of its own 5-tick throttle.
				publish(server.getPlayerList().getPlayer(entry.getKey()), entry.getValue().phone);
			}
		}
	// Per-player throttle and census times are dropped once the player is offline.
	ATLAS_REQUESTS.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
	DIRECTORY_SENDS.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
	CENSUS_TICKS.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
	}

	public static void clear(MinecraftServer server)
	{
		WATCHERS.clear();
		ATLAS_REQUESTS.clear();
		DIRECTORY_SENDS.clear();
		CENSUS_TICKS.clear();
	}
}
