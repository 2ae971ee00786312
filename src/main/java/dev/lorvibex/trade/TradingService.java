/*
 * Server-side handling of phone requests that let a player save villagers as contacts and trade
 * with them from a distance. Each request first checks that the held phone matches the packet's
 * phone id. Watch, unwatch and close requests run at once; all other actions pass a four-tick
 * throttle and then dispatch to listing, registering, connecting, renaming or removing. Connecting
 * stores a Pending call that holds a chunk lease, and tick() later turns it into a Session by
 * opening the villager's trade menu, keeps sessions valid, moves leases with the villager and
 * resends context packets. All state lives in static maps keyed by player UUID, which clear()
 * empties.
 */
package dev.lorvibex.trade;

import dev.lorvibex.delivery.DeliveryService;
import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.mixin.MerchantMenuAccess;
import dev.lorvibex.mixin.VillagerAccess;
import dev.lorvibex.network.PhonePackets;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.phone.PhoneStorage;
import dev.lorvibex.platform.Platform;
import dev.lorvibex.progress.PhoneAchievements;
import dev.lorvibex.village.VillageEconomy;
import dev.lorvibex.village.VillageLedger;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

public final class TradingService {
    /**
     * Level and chunk pair used as the key of LEASES; record equality means two calls or sessions
     * on the same chunk share one ticket.
     */
    private record Lease(ServerLevel level, ChunkPos chunk) { }

    /**
     * An open remote trade; menu is the exact MerchantMenu instance opened for it, so a later menu
     * the player opens does not count as this session.
     */
    private record Session(
        ServerPlayer player,
        Villager villager,
        UUID phone,
        MerchantMenu menu,
        Lease lease
    ) { }

    /**
     * A call still connecting; deadline is the server tick after which tick() fails it.
     */
    private record Pending(
        ServerPlayer player,
        UUID phone,
        UUID villager,
        Lease lease,
        int deadline
    ) { }

    /**
     * At most one remote trade per player.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * At most one connecting call per player, because connect cancels any earlier one first.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Reference count per lease; the chunk ticket exists while the count is at least one.
     */
    private static final Map<Lease, Integer> LEASES = new HashMap<>();
    /**
     * Tick of the last accepted request or order, shared by both paths, so an order soon after a
     * request is also throttled.
     */
    private static final Map<UUID, Integer> LAST_REQUEST = new HashMap<>();
    /**
     * Last Context sent to each player, so an unchanged context is not sent again.
     */
    private static final Map<UUID, PhonePackets.Context> CONTEXTS = new HashMap<>();

    private TradingService() { }

    public static void request(ServerPlayer player, PhonePackets.Request packet) {
        var stack = PhoneItem.held(player);
        if (stack.isEmpty() || !PhoneItem.data(stack).id().equals(packet.phone())) {
            return;
        }
        if (packet.action() == PhonePackets.Action.WATCH) {
            ContactDirectory.watch(player, packet.phone());
            return;
        }
        if (packet.action() == PhonePackets.Action.UNWATCH) {
            ContactDirectory.unwatch(player);
            return;
        }
        if (packet.action() == PhonePackets.Action.CLOSE) {
            // A close always drops a connecting call, but ends the open session only when it
            // belongs to the same phone.
            cancelPending(player.getUUID());
            var session = SESSIONS.get(player.getUUID());
            if (session != null && session.phone.equals(packet.phone())) {
                player.closeContainer();
                closeSession(player.getUUID());
            }
            return;
        }
        // The tick is stored only when a request passes, so dropped requests do not extend the
        // wait. Example: last accepted at 100, a request at 103 gives 3 < 4 and is dropped; one at
        // 104 passes.
        var tick = player.level().getServer().getTickCount();
        var last = LAST_REQUEST.get(player.getUUID());
        if (last != null && tick - last < 4) {
            return;
        }
        LAST_REQUEST.put(player.getUUID(), tick);
        var data = PhoneItem.data(stack);
        switch (packet.action()) {
            case LIST -> list(player, stack);
            case REGISTER -> register(player, stack);
            case OPEN -> {
                // Only villagers already listed on this phone can be called.
                if (data.contains(packet.villager())) {
                    connect(player, data, packet.villager());
                }
            }
            case RENAME -> {
                if (data.contains(packet.villager())) {
                    PhoneStorage.write(stack, data.rename(packet.villager(), packet.name()));
                    snapshot(player, stack, false);
                }
            }
            // The open remote trade is closed, and a call still connecting to it cancelled, first so
            // no session stays bound to a villager the phone no longer lists.
            case REMOVE -> {
                var session = SESSIONS.get(player.getUUID());
                if (session != null && session.villager.getUUID().equals(packet.villager())) {
                    player.closeContainer();
                    closeSession(player.getUUID());
                }
                var pending = PENDING.get(player.getUUID());
                if (pending != null && pending.villager.equals(packet.villager())) {
                    cancelPending(player.getUUID());
                }
                PhoneStorage.write(stack, data.remove(packet.villager()));
                snapshot(player, stack, false);
            }
            // The ledger decides whether the player may rename; the directory is published only
            // when it reports success.
            case RENAME_VILLAGE -> {
                if (VillageLedger.get(player.level().getServer()).rename(
                    player.getUUID(),
                    packet.villager(),
                    packet.name()
                )) {
                    ContactDirectory.publish(player, data.id());
                }
            }
            // Watch, unwatch and close were handled above.
            default -> { }
        }
    }

    public static void list(ServerPlayer player, ItemStack stack) {
        snapshot(player, stack, true);
    }

    public static void refreshContacts(ServerPlayer player) {
        var stack = PhoneItem.held(player);
        if (!stack.isEmpty()) {
            snapshot(player, stack, false);
        }
    }

    /**
     * Refreshes every contact's profession, level and type from the villager index, keeping the
     * name; contacts the index does not know keep their stored values. The refreshed data is
     * written to the phone before the Snapshot is sent, so the client and the item agree, and open
     * tells the client whether to show the list.
     */
    private static void snapshot(ServerPlayer player, ItemStack stack, boolean open) {
        if (!(stack.getItem() instanceof PhoneItem)) {
            return;
        }
        var data = PhoneItem.data(stack);
        var index = VillagerIndex.get(player.level().getServer());
        var updated = new PhoneData(data.id(), data.contacts().stream().map(contact -> {
            var location = index.find(contact.villager());
            return location == null
                ? contact
                : new Contact(
                    contact.villager(),
                    contact.name(),
                    location.profession(),
                    location.level(),
                    location.type()
                );
        }).toList());
        PhoneStorage.write(stack, updated);
        PhoneAchievements.contacts(player, updated);
        Platform.ServerPlayNetworking.send(player, new PhonePackets.Snapshot(updated, open));
        ContactDirectory.watch(player, updated.id());
    }

    /**
     * Called when a player opens an ordinary trade; sends a non-remote context only if they hold a
     * phone.
     */
    public static void directOpened(Villager villager, ServerPlayer player) {
        var held = PhoneItem.held(player);
        if (!held.isEmpty()) {
            context(player, villager, PhoneItem.data(held), false);
        }
    }

    /**
     * The ledger observes the player only when they hold a phone, but the village economy is
     * applied to the villager either way.
     */
    public static void prepareTrade(Villager villager, ServerPlayer player) {
        var villages = VillageLedger.get(player.level().getServer());
        if (!PhoneItem.held(player).isEmpty()) {
            villages.observe(player);
        }
        VillageEconomy.apply(villager, villages);
    }

    /**
     * Map.put returns the previous context, and record equality compares all four fields, so
     * calling this every tick sends a packet only when something changed.
     */
    private static void context(ServerPlayer player, Villager villager, PhoneData data, boolean remote) {
        var next = new PhonePackets.Context(
            player.containerMenu.containerId,
            VillageEconomy.eligible(
                villager,
                VillageLedger.get(player.level().getServer()),
                player.getUUID()
            ),
            data.contains(villager.getUUID()),
            remote
        );
        if (!next.equals(CONTEXTS.put(player.getUUID(), next))) {
            Platform.ServerPlayNetworking.send(player, next);
        }
    }

    private static void register(ServerPlayer player, ItemStack stack) {
        // Registering needs an open merchant menu that is not a remote session, so only a villager
        // traded with in person can be added.
        if (!(player.containerMenu instanceof MerchantMenu menu) || SESSIONS.containsKey(player.getUUID())) {
            return;
        }
        var trader = ((MerchantMenuAccess) menu).lorvibex$trader();
        // The villager must be trading with this same player, still within reach and an adult.
        if (!(trader instanceof Villager villager) || villager.getTradingPlayer() != player
            || !villager.stillValid(player) || villager.isBaby()) {
            return;
        }
        if (!VillageEconomy.eligible(
            villager,
            VillageLedger.get(player.level().getServer()),
            player.getUUID()
        )) {
            message(player, PhonePackets.Status.JOURNEYMAN_REQUIRED);
            return;
        }
        var data = PhoneItem.data(stack);
        // Already listed: nothing is added, only the context is refreshed.
        if (data.contains(villager.getUUID())) {
            context(player, villager, data, false);
            return;
        }
        if (data.contacts().size() >= PhoneData.MAX_CONTACTS) {
            message(player, PhonePackets.Status.CONTACTS_FULL);
            return;
        }
        var villagerData = villager.getVillagerData();
        // New contacts start with an empty name; orElseThrow throws if the profession or type
        // holder has no registry key.
        var contact = new Contact(
            villager.getUUID(),
            "",
            villagerData.profession().unwrapKey().orElseThrow().identifier(),
            villagerData.level(),
            villagerData.type().unwrapKey().orElseThrow().identifier()
        );
        var next = data.add(contact);
        PhoneStorage.write(stack, next);
        PhoneAchievements.contacts(player, next);
        // Indexing the villager lets a later call find its dimension and position even when its
        // chunk is unloaded.
        VillagerIndex.get(player.level().getServer()).register(villager);
        context(player, villager, next, false);
        message(player, PhonePackets.Status.REGISTERED);
    }

    private static void connect(ServerPlayer player, PhoneData data, UUID target) {
        // Dropping the previous call first releases its chunk ticket before a new one is taken.
        cancelPending(player.getUUID());
        var server = player.level().getServer();
        var location = VillagerIndex.get(server).find(target);
        if (location == null || !location.alive()) {
            message(player, PhonePackets.Status.UNAVAILABLE);
            return;
        }

        // A loaded villager gives its real level and position; otherwise the indexed dimension and
        // position are used.
        var villager = findLoaded(server, target);
        var level = villager == null
            ? server.getLevel(ResourceKey.create(Registries.DIMENSION, location.dimension()))
            : (ServerLevel) villager.level();
        if (level == null) {
            message(player, PhonePackets.Status.UNAVAILABLE);
            return;
        }

        // Keep the villager's chunk loaded until the connection resolves.
        var lease = new Lease(
            level,
            ChunkPos.containing(villager == null ? location.position() : villager.blockPosition())
        );
        // The ticket loads the chunk so tick() can find the villager; the call fails after 200
        // ticks, about ten seconds at 20 ticks per second.
        acquire(lease);
        PENDING.put(player.getUUID(), new Pending(
            player,
            data.id(),
            target,
            lease,
            server.getTickCount() + 200
        ));
        message(player, PhonePackets.Status.CONNECTING);
    }

    /**
     * Searches every level; returns null when no loaded level holds the entity.
     */
    private static Villager findLoaded(MinecraftServer server, UUID id) {
        for (var level : server.getAllLevels()) {
            if (level.getEntity(id) instanceof Villager villager) {
                return villager;
            }
        }
        return null;
    }

    private static boolean hasPhone(ServerPlayer player, UUID id) {
        var stack = PhoneItem.held(player);
        return !stack.isEmpty() && PhoneItem.data(stack).id().equals(id);
    }

    /**
     * Checks by identity that the session's villager and menu are the live objects, and that the
     * villager is still an adult trading with the player, who still holds the session's phone.
     */
    public static boolean remoteValid(Villager villager, ServerPlayer player) {
        var session = SESSIONS.get(player.getUUID());
        return session != null
            && session.villager == villager
            && session.menu == player.containerMenu
            && villager.isAlive()
            && !villager.isRemoved()
            && !villager.isBaby()
            && player.isAlive()
            && hasPhone(player, session.phone)
            && villager.getTradingPlayer() == player;
    }

    /**
     * True only for a villager whose trading player is a server player with a valid remote session
     * for it.
     */
    public static boolean isRemote(Villager villager) {
        return villager.getTradingPlayer() instanceof ServerPlayer player
            && remoteValid(villager, player);
    }

    public static void tick(MinecraftServer server) {
        // Iterates copies because cancelPending and closeSession remove entries during the loop.
        for (var pending : List.copyOf(PENDING.values())) {
            if (pending.player.hasDisconnected()
                || !hasPhone(pending.player, pending.phone)
                || server.getTickCount() > pending.deadline) {
                cancelPending(pending.player.getUUID());
                message(pending.player, PhonePackets.Status.UNAVAILABLE);
                continue;
            }
            var villager = findLoaded(server, pending.villager);
            // The chunk may still be loading; the call waits until found or until the deadline
            // fails it.
            if (villager == null) {
                continue;
            }
            if (!VillageEconomy.eligible(
                villager,
                VillageLedger.get(server),
                pending.player.getUUID()
            ) || villager.isSleeping()) {
                cancelPending(pending.player.getUUID());
                message(pending.player, PhonePackets.Status.UNAVAILABLE);
                continue;
            }
            // Another player is already trading with the villager.
            if (villager.getTradingPlayer() != null
                && villager.getTradingPlayer() != pending.player) {
                cancelPending(pending.player.getUUID());
                message(pending.player, PhonePackets.Status.BUSY);
                continue;
            }

            // Removed without release because the lease passes to the new session; any earlier
            // session and open menu are closed before trading starts.
            PENDING.remove(pending.player.getUUID());
            closeSession(pending.player.getUUID());
            pending.player.closeContainer();
            // A villager with no offers opens no trade, so the lease is freed here.
            if (villager.getOffers().isEmpty()) {
                release(pending.lease);
                message(pending.player, PhonePackets.Status.UNAVAILABLE);
                continue;
            }

            VillageEconomy.apply(villager, VillageLedger.get(server));
            ((VillagerAccess) villager).lorvibex$startTrading(pending.player);
            // If starting the trade did not open a merchant menu, the trading player is cleared
            // and the lease freed.
            if (pending.player.containerMenu instanceof MerchantMenu menu) {
                SESSIONS.put(pending.player.getUUID(), new Session(
                    pending.player,
                    villager,
                    pending.phone,
                    menu,
                    pending.lease
                ));
                context(
                    pending.player,
                    villager,
                    PhoneItem.data(PhoneItem.held(pending.player)),
                    true
                );
                // The first trade view is sent with no order result, marked by -1.
                view(SESSIONS.get(pending.player.getUUID()), -1, 0);
            } else {
                villager.setTradingPlayer(null);
                release(pending.lease);
            }
        }

        for (var session : List.copyOf(SESSIONS.values())) {
            if (session.player.hasDisconnected() || !remoteValid(session.villager, session.player)) {
                // The container is closed only if it is still the session's menu, so a menu the
                // player opened since is left open.
                if (session.player.containerMenu == session.menu) {
                    session.player.closeContainer();
                }
                closeSession(session.player.getUUID());
                continue;
            }
            // Follow the villager if it wandered into another chunk.
            var current = new Lease(
                (ServerLevel) session.villager.level(),
                ChunkPos.containing(session.villager.blockPosition())
            );
            // The new chunk's ticket is taken before the old one is dropped, so the villager's
            // area stays loaded throughout.
            if (!current.equals(session.lease)) {
                acquire(current);
                release(session.lease);
                SESSIONS.put(session.player.getUUID(), new Session(
                    session.player,
                    session.villager,
                    session.phone,
                    session.menu,
                    current
                ));
            }
            // Trade view is resent once every 20 ticks.
            if (server.getTickCount() % 20 == 0) {
                view(session, -1, 0);
            }
        }
        // Throttle and context entries are dropped for players no longer online.
        LAST_REQUEST.keySet().removeIf(
            id -> server.getPlayerList().getPlayer(id) == null
        );
        CONTEXTS.keySet().removeIf(
            id -> server.getPlayerList().getPlayer(id) == null
        );
        for (var player : server.getPlayerList().getPlayers()) {
            var stack = PhoneItem.held(player);
            // A player without a phone, or not in a villager's merchant menu, gets one reset
            // context with container -1 and then nothing until that changes.
            if (stack.isEmpty()
                || !(player.containerMenu instanceof MerchantMenu menu)
                || !(((MerchantMenuAccess) menu).lorvibex$trader()
                    instanceof Villager villager)) {
                if (CONTEXTS.remove(player.getUUID()) != null) {
                    Platform.ServerPlayNetworking.send(
                        player,
                        new PhonePackets.Context(-1, false, false, false)
                    );
                }
                continue;
            }
            context(player, villager, PhoneItem.data(stack), SESSIONS.containsKey(player.getUUID()));
        }
    }

    // Chunk tickets are reference counted per lease.
    private static void acquire(Lease lease) {
        // merge returns the new count, so the radius-2 ticket is added only on the first acquire.
        if (LEASES.merge(lease, 1, Integer::sum) == 1) {
            lease.level.getChunkSource().addTicketWithRadius(
                LorviBex.REMOTE_TICKET,
                lease.chunk,
                2
            );
        }
    }

    public static void order(ServerPlayer player, PhonePackets.Order order) {
        var session = SESSIONS.get(player.getUUID());
        // The order must match the live session's phone, villager and container id, and the
        // villager must still be a contact.
        if (session == null
            || !remoteValid(session.villager, player)
            || !session.phone.equals(order.phone())
            || !session.villager.getUUID().equals(order.villager())
            || session.menu.containerId != order.container()
            || !PhoneItem.data(PhoneItem.held(player)).contains(order.villager())) {
            return;
        }
        var tick = player.level().getServer().getTickCount();
        // Here the tick is stored before the check, so even a dropped order restarts the wait.
        // Example: orders at 100, 102 and 105 leave only the first accepted, since each is
        // measured from the one before.
        var last = LAST_REQUEST.put(player.getUUID(), tick);
        if (last != null && tick - last < 4) {
            // A throttled order is answered with ordered 0 and the requested quantity, so the
            // client can show it was not placed.
            view(session, 0, order.quantity());
            return;
        }
        DeliveryService.add(
            player,
            order.phone(),
            session.villager,
            order.offer(),
            order.quantity()
        );
        view(session, -1, 0);
    }

    /**
     * Rewrites the stored contact with the villager's current profession, level and type, keeping
     * its name, then sends the offers and XP. Returns silently if the phone is gone or no longer
     * lists the villager.
     */
    private static void view(Session session, int ordered, int requested) {
        var stack = PhoneItem.held(session.player);
        if (stack.isEmpty()) {
            return;
        }
        var data = PhoneItem.data(stack);
        var villagerData = session.villager.getVillagerData();
        var original = data.contacts().stream()
            .filter(contact -> contact.villager().equals(session.villager.getUUID()))
            .findFirst();
        if (original.isEmpty()) {
            return;
        }
        var contact = new Contact(
            session.villager.getUUID(),
            original.get().name(),
            villagerData.profession().unwrapKey().orElseThrow().identifier(),
            villagerData.level(),
            villagerData.type().unwrapKey().orElseThrow().identifier()
        );
        PhoneStorage.write(stack, new PhoneData(
            data.id(),
            data.contacts().stream()
                .map(candidate -> candidate.villager().equals(contact.villager()) ? contact : candidate)
                .toList()
        ));
        Platform.ServerPlayNetworking.send(session.player, new PhonePackets.TradeView(
            data.id(),
            contact,
            session.menu.containerId,
            session.menu.getOffers(),
            session.villager.getVillagerXp(),
            ordered,
            requested
        ));
    }

    private static void release(Lease lease) {
        var count = LEASES.get(lease);
        // An unknown lease is ignored, so a repeated release cannot make the count negative.
        if (count == null) {
            return;
        }
        if (count > 1) {
            LEASES.put(lease, count - 1);
        } else {
            LEASES.remove(lease);
            lease.level.getChunkSource().removeTicketWithRadius(
                LorviBex.REMOTE_TICKET,
                lease.chunk,
                2
            );
        }
    }

    private static void cancelPending(UUID player) {
        var pending = PENDING.remove(player);
        if (pending != null) {
            release(pending.lease);
        }
    }

    private static void closeSession(UUID player) {
        var session = SESSIONS.remove(player);
        if (session != null) {
            // The trading player is cleared only if it is still this player, so another player's
            // trade is kept.
            if (session.villager.getTradingPlayer() == session.player) {
                session.villager.setTradingPlayer(null);
            }
            release(session.lease);
        }
    }

    /**
     * Pending calls and sessions are ended first so their tickets are removed before LEASES is
     * emptied.
     */
    public static void clear(MinecraftServer server) {
        for (var player : List.copyOf(PENDING.keySet())) {
            cancelPending(player);
        }
        for (var player : List.copyOf(SESSIONS.keySet())) {
            closeSession(player);
        }
        LEASES.clear();
        LAST_REQUEST.clear();
        CONTEXTS.clear();
    }

    /**
     * Shows the status as an overlay and, if the player holds a phone, also sends it to that phone
     * as a Notice.
     */
    public static void message(ServerPlayer player, PhonePackets.Status status) {
        // The translation key is built from the status name, for example CONTACTS_FULL becomes
        // "lorvibex.contacts_full". Locale.ROOT keeps the lowercasing the same on every server
        // locale.
        player.sendOverlayMessage(Component.translatable(
            "lorvibex." + status.name().toLowerCase(Locale.ROOT)
        ));
        var stack = PhoneItem.held(player);
        if (!stack.isEmpty()) {
            Platform.ServerPlayNetworking.send(
                player,
                new PhonePackets.Notice(PhoneItem.data(stack).id(), status)
            );
        }
    }
}
