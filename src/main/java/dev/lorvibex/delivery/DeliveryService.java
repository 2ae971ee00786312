/*
 * Runs server-side phone shopping carts for villager trades and the couriers that deliver them.
 * add, request and quantity edit a per-player Cart in CARTS, and each reply is pushed to the
 * client by publish. A CHECKOUT request calls begin, which holds chunk tickets on the sellers'
 * chunks and records a Pending entry. tick then retries checkout until it finishes or the 200-tick
 * deadline passes, and releases those tickets afterwards. A finished checkout pays from the
 * inventory, applies the trades and stores a Shipment in DeliveryLedger; advance then moves it
 * toward the player, receive opens the backpack, and finish returns the courier. All state lives
 * in static maps that clear resets.
 */
package dev.lorvibex.delivery;

import dev.lorvibex.compat.MinecraftEntities;
import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.mixin.VillagerAccess;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.platform.Platform;
import dev.lorvibex.progress.PhoneAchievements;
import dev.lorvibex.trade.VillagerIndex;
import dev.lorvibex.village.VillageEconomy;
import dev.lorvibex.village.VillageLedger;
import dev.lorvibex.village.VillageSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DeliveryService {
    /**
     * Marks a villager as an active courier: courier selection skips tagged residents, receive
     * only handles tagged villagers, and finish removes the tag from a returned resident.
     */
    public static final String COURIER_TAG = "lorvibex_courier";

    /**
     * Backpack colours the client may pick. The COLOR action ignores any other value, and the
     * chosen name is used as the key into LorviBex.BACKPACKS.
     */
    public static final List<String> COLORS = List.of(
            "black", "white", "red", "blue", "green", "purple", "pink", "yellow");

    private DeliveryService() {
    }

    /**
     * Validates one offer against the live seller before appending it as a cart line. Every
     * rejection except the frozen check sets a status string and publishes it. The cart is created
     * before the frozen check, so even a refused call leaves an empty cart in CARTS.
     */
    public static void add(ServerPlayer player, UUID phone, Villager seller, int index, int quantity) {
        // The cart stays frozen while a checkout is pending or a shipment
        // is active.
        Cart cart = CARTS.computeIfAbsent(player.getUUID(), ignored -> new Cart(phone));
        // Refused silently with no publish, so the client keeps its last view.
        if (PENDING.containsKey(player.getUUID()) || DeliveryLedger.get(player.level().getServer()).player(player.getUUID()) != null)
            return;
        cart.phone = phone;
        VillageLedger.get(player.level().getServer()).observeAt(player, (ServerLevel) seller.level(), seller.blockPosition());
        VillageSnapshot village = VillageLedger.get(player.level().getServer()).liveVillage(seller);
        // Quantity must lie in 1..64, the same range that quantity() accepts for edits.
        if (village == null || index < 0 || index >= seller.getOffers().size() || quantity < 1 || quantity > 64) {
            cart.status = "unavailable";
            publish(player);
            return;
        }
        // A non-empty cart is bound to one village. An empty cart may switch, because cart.village
        // is overwritten below.
        if (cart.village != null && !cart.village.equals(village.id()) && !cart.lines.isEmpty()) {
            cart.status = "same_village";
            publish(player);
            return;
        }
        MerchantOffer offer = seller.getOffers().get(index);
        // Remaining stock is maxUses minus uses. For example, with maxUses 12 and uses 9 only 3
        // remain, so a quantity of 4 is refused. A cart also holds at most 32 lines.
        if (quantity > offer.getMaxUses() - offer.getUses() || cart.lines.size() >= 32) {
            cart.status = "stock";
            publish(player);
            return;
        }
        // Sums this offer's quantity across the lines already in the cart. With 2 already added
        // and 3 remaining, adding 2 more gives 4 > 3, which is refused as stock.
        int total = cart.lines.stream().filter(line -> line.seller.equals(seller.getUUID()) && line.index == index)
                .mapToInt(Line::quantity).sum();
        if (total + quantity > offer.getMaxUses() - offer.getUses()) {
            cart.status = "stock";
            publish(player);
            return;
        }
        cart.village = village.id();
        // The copied offer is the quote that quantity() and checkout later compare against the
        // live offer.
        cart.lines.add(new Line(seller.getUUID(), index, quantity, offer.copy()));
        cart.status = "added";
        publish(player);
    }

    /**
     * Handles the cart buttons for the phone in hand. While a checkout is pending, every action is
     * refused and the current view is republished.
     */
    public static void request(ServerPlayer player, DeliveryPackets.Request request) {
        ItemStack phone = PhoneItem.held(player);
        if (phone.isEmpty() || !PhoneItem.data(phone).id().equals(request.phone())) return;
        // The client may burst clicks. Each accepted request rebuilds
        // its full payload, so a small authoritative rate limit is safe.
        int tick = player.level().getServer().getTickCount();
        // The tick is stored even when the request is rejected. An accepted click at tick 100,
        // then clicks at 102 and 105, rejects both, because 105 − 102 = 3 < 4.
        Integer last = THROTTLE.put(player.getUUID(), tick);
        if (last != null && tick - last < 4) return;
        Cart cart = CARTS.computeIfAbsent(player.getUUID(), ignored -> new Cart(request.phone()));
        // A different phone id rebinds the existing cart and keeps its lines, unless a checkout is
        // pending.
        if (!cart.phone.equals(request.phone())) {
            if (PENDING.containsKey(player.getUUID())) {
                publish(player);
                return;
            }
            cart.phone = request.phone();
        }
        if (PENDING.containsKey(player.getUUID())) {
            publish(player);
            return;
        }
        switch (request.action()) {
            case REMOVE -> {
                // An out-of-range row removes nothing, but the status still resets to idle.
                if (request.row() >= 0 && request.row() < cart.lines.size()) cart.lines.remove(request.row());
                if (cart.lines.isEmpty()) cart.village = null;
                cart.status = "idle";
            }
            case CLEAR -> {
                cart.lines.clear();
                cart.village = null;
                cart.status = "idle";
            }
            case COLOR -> {
                if (COLORS.contains(request.color())) cart.color = request.color();
            }
            // begin only loads chunks and queues the checkout. The trades themselves run later
            // from tick.
            case CHECKOUT -> begin(player, cart);
            default -> {
            }
        }
        publish(player);
    }

    /**
     * Changes one line's quantity. Any mismatch or frozen state returns without publishing.
     */
    public static void quantity(ServerPlayer player, DeliveryPackets.Quantity request) {
        ItemStack phone = PhoneItem.held(player);
        Cart cart = CARTS.get(player.getUUID());
        MinecraftServer server = player.level().getServer();
        if (!player.isAlive() || player.isSpectator()
                || phone.isEmpty() || !PhoneItem.data(phone).id().equals(request.phone())
                || cart == null || !cart.phone.equals(request.phone())
                || PENDING.containsKey(player.getUUID())
                || DeliveryLedger.get(server).player(player.getUUID()) != null
                || request.row() < 0 || request.row() >= cart.lines.size()
                || request.quantity() < 1 || request.quantity() > 64) return;

        // The edit only applies if the client still sees the same line.
        Line line = cart.lines.get(request.row());
        // The edit applies only if the client's seller, offer index and expected quantity still
        // match the stored line, so a stale row cannot be edited.
        if (!line.seller.equals(request.seller()) || line.index != request.offer()
                || line.quantity != request.expected()) return;
        // If the seller is not loaded in any level, the stock check below uses the stored quote's
        // uses.
        MerchantOffer current = line.quote;
        for (ServerLevel level : server.getAllLevels()) {
            if (!(level.getEntity(line.seller) instanceof Villager seller)) continue;
            if (!seller.isAlive() || line.index >= seller.getOffers().size()) {
                cart.status = "unavailable";
                publish(player);
                return;
            }
            current = seller.getOffers().get(line.index);
            // Only the result is compared here. Checkout also compares both costs.
            if (!ItemStack.matches(current.getResult(), line.quote.getResult())) {
                cart.status = "changed";
                publish(player);
                return;
            }
            break;
        }
        int others = 0;
        for (int i = 0; i < cart.lines.size(); i++) {
            Line entry = cart.lines.get(i);
            if (i != request.row() && entry.seller.equals(line.seller) && entry.index == line.index)
                others += entry.quantity;
        }
        // Lowering a quantity is always accepted. For an increase, with 5 remaining and 2 held by
        // other lines, a request of 4 passes but 4 would fail with 3 remaining (4 + 2 = 6 > 5).
        if (request.quantity() > line.quantity
                && request.quantity() + others > current.getMaxUses() - current.getUses()) {
            cart.status = "stock";
            publish(player);
            return;
        }
        // The original quote is kept, so checkout still compares against the price seen when the
        // line was added.
        cart.lines.set(request.row(), new Line(line.seller, line.index, request.quantity(), line.quote));
        cart.status = "updated";
        publish(player);
    }

    /**
     * Prepares a checkout by holding chunk tickets around every seller and queuing a Pending
     * entry. Each failure leaves a status and acquires no lasting tickets.
     */
    private static void begin(ServerPlayer player, Cart cart) {
        MinecraftServer server = player.level().getServer();
        DeliveryLedger ledger = DeliveryLedger.get(server);
        if (cart.lines.isEmpty() || cart.village == null) return;
        VillageSnapshot village = VillageLedger.get(server).find(cart.village);
        if (village == null || !village.dimension().equals(player.level().dimension().identifier())) {
            cart.status = "dimension";
            return;
        }
        // Refused when the player already has a shipment or the ledger reports the cart's village
        // as busy. checkout repeats the same check.
        if (ledger.player(player.getUUID()) != null || ledger.busy(cart.village)) {
            cart.status = "busy";
            return;
        }
        // checkout repeats this cursor check, so an item picked up meanwhile still fails the
        // checkout.
        if (!player.containerMenu.getCarried().isEmpty()) {
            cart.status = "cursor";
            return;
        }
        // Leases are deduplicated per level and chunk within one cart. If a later seller fails,
        // the leases gathered so far are released again.
        List<Lease> leases = new ArrayList<>();
        for (Line line : cart.lines) {
            VillagerIndex.Location location = VillagerIndex.get(server).find(line.seller);
            if (location == null || !location.alive()) {
                release(leases);
                cart.status = "unavailable";
                return;
            }
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, location.dimension()));
            if (level == null) {
                release(leases);
                cart.status = "unavailable";
                return;
            }
            Lease lease = new Lease(level, ChunkPos.containing(location.position()));
            if (!leases.contains(lease)) {
                leases.add(lease);
                // The counts are shared across players. merge returning 1 means this is the first
                // holder, so only then is the ticket with radius 2 actually added.
                if (CHECKOUT_LEASE_COUNTS.merge(lease, 1, Integer::sum) == 1)
                    level.getChunkSource().addTicketWithRadius(LorviBex.DELIVERY_TICKET, lease.chunk, 2);
            }
        }
        // The deadline is 200 ticks from now, about ten seconds at 20 ticks per second.
        PENDING.put(player.getUUID(), new Pending(player.getUUID(), server.getTickCount() + 200, leases));
        cart.status = "checking";
    }

    /**
     * A validated trade, held until every line has passed so that nothing is applied on a partial
     * failure.
     */
    private record Purchase(Villager seller, MerchantOffer offer, int quantity) {
    }

    /**
     * Returns false only when a seller is not loaded, which keeps the checkout pending. Every
     * other outcome returns true with a status. Validation and payment run against inventory
     * copies first, and the real inventory is written only after all lines pass.
     */
    private static boolean checkout(ServerPlayer player, Cart cart) {
        MinecraftServer server = player.level().getServer();
        VillageSnapshot village = VillageLedger.get(server).find(cart.village);
        DeliveryLedger ledger = DeliveryLedger.get(server);
        if (ledger.busy(cart.village) || ledger.player(player.getUUID()) != null) {
            cart.status = "busy";
            return true;
        }
        if (village == null || !village.dimension().equals(player.level().dimension().identifier())) {
            cart.status = "dimension";
            return true;
        }
        ItemStack phone = PhoneItem.held(player);
        if (phone.isEmpty() || !PhoneItem.data(phone).id().equals(cart.phone)
                || !player.isAlive() || !player.containerMenu.getCarried().isEmpty()) {
            cart.status = "unavailable";
            return true;
        }
        List<Villager> trading = new ArrayList<>();
        try {
            List<ItemStack> inventory = new ArrayList<>();
            // Copies the 36 main inventory slots. Payments are taken from these copies, so a
            // failed line leaves the real inventory unchanged.
            for (int i = 0; i < 36; i++) inventory.add(player.getInventory().getItem(i).copy());
            List<Purchase> purchases = new ArrayList<>();
            IdentityHashMap<MerchantOffer, Integer> reserved = new IdentityHashMap<>();
            List<ItemStack> cargo = new ArrayList<>();
            for (Line line : cart.lines) {
                Villager seller = null;
                for (ServerLevel level : server.getAllLevels())
                    if (level.getEntity(line.seller) instanceof Villager found) {
                        seller = found;
                        break;
                    }
                // The seller is not loaded yet; keep the checkout pending.
                if (seller == null) return false;
                VillageSnapshot current = VillageLedger.get(server).liveVillage(seller);
                // The seller must be an awake adult in the cart's village, not trading with
                // someone else, and listed in the phone's data.
                if (!seller.isAlive() || seller.isBaby() || seller.isSleeping()
                        || (seller.getTradingPlayer() != null && seller.getTradingPlayer() != player)
                        || current == null || !cart.village.equals(current.id())
                        || !PhoneItem.data(phone).contains(line.seller)) {
                    cart.status = "unavailable";
                    return true;
                }
                // The accessor's special-price update runs for this player before the villager is
                // marked as trading. Only villagers claimed here are added to trading and reset in
                // finally.
                if (seller.getTradingPlayer() == null) {
                    ((VillagerAccess) seller).lorvibex$updateSpecialPrices(player);
                    seller.setTradingPlayer(player);
                    trading.add(seller);
                }
                VillageEconomy.apply(seller, VillageLedger.get(server));
                if (line.index >= seller.getOffers().size()) {
                    cart.status = "stock";
                    return true;
                }
                MerchantOffer offer = seller.getOffers().get(line.index);
                MerchantOffer quote = line.quote;
                // The result and both costs must match the quote, so a changed price or item fails
                // with the status changed.
                if (!ItemStack.matches(offer.getResult(), quote.getResult())
                        || !ItemStack.matches(offer.getCostA(), quote.getCostA())
                        || !ItemStack.matches(offer.getCostB(), quote.getCostB())) {
                    cart.status = "changed";
                    return true;
                }
                // The identity map totals every line that points at the same offer object. Two
                // lines of 2 against 3 remaining reach 4 and fail.
                int units = reserved.merge(offer, line.quantity, Integer::sum);
                if (units > offer.getMaxUses() - offer.getUses()) {
                    cart.status = "stock";
                    return true;
                }
                // The charge is the cost count times the quantity, for example 3 per unit × 4 =
                // 12. The second cost is charged only when the offer has one.
                if (!DeliveryPayments.consume(inventory, offer.getItemCostA(), offer.getCostA().getCount() * line.quantity)
                        || offer.getItemCostB().isPresent() && !DeliveryPayments.consume(inventory,
                        offer.getItemCostB().orElseThrow(), offer.getCostB().getCount() * line.quantity)) {
                    cart.status = "payment";
                    return true;
                }
                purchases.add(new Purchase(seller, offer, line.quantity));
                for (int i = 0; i < line.quantity; i++) cargo.add(offer.getResult().copy());
            }

            ServerLevel level = player.level();
            // Picks the first loaded adult nitwit resident that is not already a courier, not
            // trading, has AI, and has an empty chest slot.
            Villager courier = VillageLedger.get(server).loadedResidents(level, cart.village).stream()
                    .filter(resident -> !resident.isBaby()
                            && !resident.entityTags().contains(COURIER_TAG)
                            && resident.getTradingPlayer() == null
                            && !resident.isNoAi()
                            && resident.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                            && resident.getVillagerData().profession().unwrapKey().orElseThrow()
                            .identifier().getPath().equals("nitwit"))
                    .findFirst().orElse(null);
            // Without a resident, a random id is used and the shipment starts at the village
            // centre. advance spawns that villager later.
            boolean synthetic = courier == null;
            UUID courierId = synthetic ? UUID.randomUUID() : courier.getUUID();
            BlockPos origin = synthetic ? village.center() : courier.blockPosition();
            if (courier != null) {
                courier.addTag(COURIER_TAG);
                // AI is turned off so the resident stays put until advance turns it back on for
                // the walk.
                courier.setNoAi(true);
                courier.setItemSlot(EquipmentSlot.CHEST, new ItemStack(LorviBex.BACKPACKS.get(cart.color)));
            }
            // Commit point: the paid inventory copies replace the real slots.
            for (int i = 0; i < 36; i++) player.getInventory().setItem(i, inventory.get(i));
            int delivered = 0;
            for (Purchase purchase : purchases) {
                Villager seller = purchase.seller;
                // The trading player is set to this player for the trade effects and then restored
                // to the previous trader.
                Player oldTrader = seller.getTradingPlayer();
                seller.setTradingPlayer(player);
                // Each unit notifies the trade, awards the stat, runs onCraftedBy and adds the
                // offer's XP, so 4 units apply all of this four times.
                for (int i = 0; i < purchase.quantity; i++) {
                    seller.notifyTrade(purchase.offer);
                    player.awardStat(Stats.TRADED_WITH_VILLAGER);
                    purchase.offer.getResult().copy().onCraftedBy(player, purchase.offer.getResult().getCount());
                    seller.overrideXp(seller.getVillagerXp() + purchase.offer.getXp());
                    delivered++;
                }
                seller.setTradingPlayer(oldTrader);
            }
            // Position and origin both start at origin. The shipment is created non-physical and
            // not received.
            ledger.put(new DeliveryLedger.Shipment(player.getUUID(), cart.phone, cart.village, village.dimension(),
                    origin, origin, courierId, cart.color, cargo, synthetic, false, false));
            PhoneAchievements.order(player, delivered);
            cart.lines.clear();
            cart.status = "transit";
            player.containerMenu.broadcastChanges();
            return true;
        } finally {
            // Release the villagers that were set to trade with this
            // player only for the checkout.
            for (Villager seller : trading)
                if (seller.getTradingPlayer() == player) seller.setTradingPlayer(null);
        }
    }

    /**
     * Decrements the shared checkout counts and removes a ticket only when its last holder lets
     * go. Leases with no count are skipped.
     */
    private static void release(List<Lease> leases) {
        for (Lease lease : leases) {
            Integer count = CHECKOUT_LEASE_COUNTS.get(lease);
            if (count == null) continue;
            if (count > 1) CHECKOUT_LEASE_COUNTS.put(lease, count - 1);
            else {
                CHECKOUT_LEASE_COUNTS.remove(lease);
                lease.level.getChunkSource().removeTicketWithRadius(LorviBex.DELIVERY_TICKET, lease.chunk, 2);
            }
        }
    }

    /**
     * Drives pending checkouts on every tick, then shipments and client updates on every fifth
     * tick.
     */
    public static void tick(MinecraftServer server) {
        // Iterates a copy, because finished entries are removed from PENDING inside the loop.
        for (Pending pending : List.copyOf(PENDING.values())) {
            // A pending checkout waits while its sellers are not loaded,
            // until the player or cart is gone or the deadline has passed.
            ServerPlayer player = server.getPlayerList().getPlayer(pending.player);
            Cart cart = CARTS.get(pending.player);
            // Short-circuiting means checkout runs only while the player and cart exist and the
            // deadline has not passed. A false result keeps the entry for the next tick.
            if (player == null || cart == null || server.getTickCount() > pending.deadline
                    || checkout(player, cart)) {
                release(pending.leases);
                PENDING.remove(pending.player);
                if (player != null && cart != null) {
                    // Only a timeout overwrites the status. Otherwise the status set by checkout
                    // is what gets published.
                    if (server.getTickCount() > pending.deadline)
                        cart.status = "unavailable";
                    publish(player);
                }
            }
        }
        if (server.getTickCount() % 5 != 0) return;
        DeliveryLedger ledger = DeliveryLedger.get(server);
        for (DeliveryLedger.Shipment shipment : ledger.all()) {
            // At tick 40 every shipment advances. At tick 45 only physical ones do, so abstract
            // shipments move once per second.
            if (shipment.physical() || server.getTickCount() % 20 == 0)
                advance(server, ledger, shipment);
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!PhoneItem.held(player).isEmpty()) {
                DeliveryLedger.Shipment shipment = ledger.player(player.getUUID());
                if (server.getTickCount() % 20 == 0 || shipment != null && shipment.physical())
                    publish(player);
            }
        }
    }

    /**
     * Moves a shipment through two phases: an abstract position walked toward the player, then a
     * real courier entity steered by navigation.
     */
    private static void advance(MinecraftServer server, DeliveryLedger ledger, DeliveryLedger.Shipment shipment) {
        // Shipments only move while their customer is alive in the
        // shipment's dimension.
        ServerPlayer player = server.getPlayerList().getPlayer(shipment.player());
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, shipment.dimension()));
        if (level == null) return;
        if (player == null || !player.isAlive() || player.level() != level) {
            return;
        }

        if (!shipment.physical()) {
            // While farther than 100 blocks, the abstract position jumps 20 blocks per step toward
            // the player. At 250 blocks it becomes 230.
            Vec3 from = Vec3.atCenterOf(shipment.position());
            Vec3 to = player.position();
            double distance = from.distanceTo(to);
            if (distance > 100.0D) {
                Vec3 next = from.add(to.subtract(from).normalize().scale(Math.min(20.0D, distance)));
                ledger.put(shipment.moved(BlockPos.containing(next), false));
                return;
            }
            // With no standable spot near either position, the shipment waits for a later step.
            BlockPos spawn = ground(level, shipment.position(), player.blockPosition());
            if (spawn == null) return;
            Villager courier = level.getEntity(shipment.courier()) instanceof Villager found ? found : null;
            // A resident courier that is not loaded gets a ticket on its origin chunk, so a later
            // step can find it.
            if (courier == null && !shipment.synthetic()) {
                hold(shipment.courier(), level, shipment.origin());
                return;
            }
            // A synthetic courier is built as a persistent nitwit carrying the shipment's id, so
            // later lookups by id find it.
            if (courier == null) {
                courier = new Villager(MinecraftEntities.VILLAGER, level);
                courier.setUUID(shipment.courier());
                courier.setVillagerData(courier.getVillagerData().withProfession(level.registryAccess(), VillagerProfession.NITWIT));
                courier.setPersistenceRequired();
            }
            courier.stopSleeping();
            courier.addTag(COURIER_TAG);
            courier.setNoAi(false);
            courier.setItemSlot(EquipmentSlot.CHEST, new ItemStack(LorviBex.BACKPACKS.get(shipment.color())));
            // Both kinds of courier are placed at the spawn spot. Only the synthetic one is added
            // to the level.
            courier.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
            if (shipment.synthetic()) level.addFreshEntity(courier);
            hold(shipment.courier(), level, spawn);
            // Marks the shipment physical at the spawn spot, whose chunk is now held for the
            // courier.
            ledger.put(shipment.moved(spawn, true));
            return;
        }

        // Keeps the courier's last recorded chunk loaded before the entity is looked up.
        hold(shipment.courier(), level, shipment.position());
        if (!(level.getEntity(shipment.courier()) instanceof Villager courier)) return;
        courier.setNoAi(false);
        double distance = courier.distanceTo(player);
        // Once the goods are received, the courier idles within 24 blocks. Beyond that distance it
        // is sent home.
        if (shipment.received()) {
            if (distance <= 24.0D) courier.getNavigation().stop();
            else {
                finish(ledger, shipment, courier);
                return;
            }
        } else if (player.containerMenu instanceof BackpackMenu menu && menu.forCourier(shipment.courier())) {
            // Always stop the navigator while a backpack is open.
            courier.getNavigation().stop();
        } else if (distance > 3.0D) {
            // Within 16 blocks it paths straight to the player. Farther out it targets a point 12
            // blocks along the line to the player, which keeps each path request short.
            double speed = DeliveryMotion.approachSpeed(distance);
            if (distance <= 16.0D) {
                courier.getNavigation().moveTo(player, speed);
            } else {
                Vec3 toward = player.position().subtract(courier.position()).normalize().scale(12.0D);
                Vec3 offset = courier.position().add(toward);
                courier.getNavigation().moveTo(offset.x, offset.y, offset.z, speed);
            }
        } else {
            courier.getNavigation().stop();
        }
        courier.getLookControl().setLookAt(player, 30.0F, 30.0F);
        // Recording the new position lets the next hold follow the courier's chunk.
        ledger.put(shipment.moved(courier.blockPosition(), true));
    }

    /**
     * Works like release, but for courier tickets and their own shared count map.
     */
    private static void releaseCourier(Lease lease) {
        Integer count = COURIER_LEASE_COUNTS.get(lease);
        if (count == null) return;
        if (count > 1) COURIER_LEASE_COUNTS.put(lease, count - 1);
        else {
            COURIER_LEASE_COUNTS.remove(lease);
            lease.level.getChunkSource().removeTicketWithRadius(LorviBex.COURIER_TICKET, lease.chunk, 2);
        }
    }

    /**
     * Each courier holds one lease. A move within the same chunk changes nothing.
     */
    private static void hold(UUID courier, ServerLevel level, BlockPos position) {
        Lease next = new Lease(level, ChunkPos.containing(position));
        Lease old = COURIER_LEASES.get(courier);
        if (next.equals(old)) return;
        // Acquire the new ticket before releasing the old one.
        if (COURIER_LEASE_COUNTS.merge(next, 1, Integer::sum) == 1)
            level.getChunkSource().addTicketWithRadius(LorviBex.COURIER_TICKET, next.chunk, 2);
        if (old != null) releaseCourier(old);
        COURIER_LEASES.put(courier, next);
    }

    /**
     * Searches a grid with a step of 2 and a radius of up to 12 around desired. It returns the
     * first top position in a loaded chunk, within 100 blocks of fallback (distSqr 10,000), that
     * has a solid block below, no fluid, and a clear 0.6×2 box.
     */
    private static BlockPos ground(ServerLevel level, BlockPos desired, BlockPos fallback) {
        for (int radius = 0; radius <= 12; radius += 2) {
            // Each ring rescans the inner points. Radius 2, for instance, visits 9 points
            // including the centre again.
            for (int dx = -radius; dx <= radius; dx += 2)
                for (int dz = -radius; dz <= radius; dz += 2) {
                    int x = desired.getX() + dx;
                    int z = desired.getZ() + dz;
                    if (!level.hasChunk(x >> 4, z >> 4)) continue;
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockPos position = new BlockPos(x, y, z);
                    if (position.distSqr(fallback) > 10_000.0D) continue;
                    if (level.getBlockState(position.below()).isSolidRender()
                            && level.getFluidState(position.below()).isEmpty()
                            && level.getFluidState(position).isEmpty()
                            && level.noCollision(new AABB(
                            x + 0.2D, y, z + 0.2D, x + 0.8D, y + 2.0D, z + 0.8D))) return position;
                }
        }
        // Retries once around fallback. The second call has desired equal to fallback, so it
        // returns null instead of recursing again.
        return desired.equals(fallback) ? null : ground(level, fallback, fallback);
    }

    // Returns false only when the villager is not a LorviBex courier.
    // Once LorviBex owns the interaction, normal villager presentation
    // must never override the backpack workflow.
    public static boolean receive(ServerPlayer player, Villager courier) {
        if (!courier.entityTags().contains(COURIER_TAG)) return false;
        ItemStack phone = PhoneItem.held(player);
        DeliveryLedger ledger = DeliveryLedger.get(player.level().getServer());
        DeliveryLedger.Shipment shipment = ledger.player(player.getUUID());
        // Only the player's own physical, not yet received courier, within 5 blocks, opens the
        // backpack. Any other case still consumes the interaction.
        if (phone.isEmpty() || shipment == null || !shipment.courier().equals(courier.getUUID())
                || !shipment.physical() || shipment.received() || player.distanceTo(courier) > 5.0F)
            return true;
        if (player.containerMenu instanceof BackpackMenu menu && menu.forCourier(courier.getUUID())) return true;
        courier.getNavigation().stop();
        // The menu callback stores the remaining cargo in the ledger. Its status becomes received
        // when nothing is left, and it recreates the cart from the phone held at opening if the
        // cart is gone.
        player.openMenu(new SimpleMenuProvider((id, inventory, opener) ->
                new BackpackMenu(id, inventory, player, courier, shipment.cargo(), remaining -> {
            DeliveryLedger.Shipment current = ledger.player(player.getUUID());
            if (current == null || !current.courier().equals(courier.getUUID())) return;
            ledger.put(current.collected(remaining));
            Cart cart = CARTS.computeIfAbsent(player.getUUID(), ignored -> new Cart(PhoneItem.data(phone).id()));
            cart.status = remaining.isEmpty() ? "received" : "collecting";
            publish(player);
        }), Component.translatable("lorvibex.receipt.title")));
        publish(player);
        return true;
    }

    /**
     * A synthetic courier is discarded. A resident is returned to its origin and stripped of its
     * tag and backpack. In both cases the lease and the shipment are removed.
     */
    private static void finish(DeliveryLedger ledger, DeliveryLedger.Shipment shipment, Villager courier) {
        if (shipment.synthetic()) {
            courier.discard();
        } else {
            ServerLevel level = (ServerLevel) courier.level();
            hold(shipment.courier(), level, shipment.origin());
            // Loads the origin chunk before the teleport.
            level.getChunk(shipment.origin().getX() >> 4, shipment.origin().getZ() >> 4);
            courier.getNavigation().stop();
            courier.teleportTo(shipment.origin().getX() + 0.5, shipment.origin().getY(), shipment.origin().getZ() + 0.5);
            courier.removeTag(COURIER_TAG);
            courier.setNoAi(false);
            courier.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        }
        Lease lease = COURIER_LEASES.remove(shipment.courier());
        if (lease != null) releaseCourier(lease);
        ledger.remove(shipment.player());
    }

    /**
     * Sends the phone's view. Shipment fields take precedence over cart fields, and ZERO stands
     * for no village.
     */
    public static void publish(ServerPlayer player) {
        ItemStack phone = PhoneItem.held(player);
        if (phone.isEmpty()) return;
        UUID id = PhoneItem.data(phone).id();
        Cart cart = CARTS.get(player.getUUID());
        DeliveryLedger.Shipment shipment = DeliveryLedger.get(player.level().getServer()).player(player.getUUID());
        List<DeliveryPackets.Row> rows = cart == null ? List.of() : cart.lines.stream().map(line ->
                new DeliveryPackets.Row(line.seller, line.index, line.quantity, line.quote.getResult(), line.quote.getCostA(), line.quote.getCostB())).toList();
        Platform.ServerPlayNetworking.send(player, new DeliveryPackets.View(id, rows,
                shipment != null ? shipment.village() : cart != null && cart.village != null ? cart.village : ZERO,
                shipment != null ? shipment.color() : cart == null ? "blue" : cart.color,
                cart == null ? "idle" : cart.status,
                shipment == null ? player.level().dimension().identifier() : shipment.dimension(),
                shipment == null ? player.blockPosition() : shipment.position(),
                shipment != null, shipment != null && shipment.physical(),
                shipment != null && shipment.received()));
    }

    public static void clear(MinecraftServer server) {
        // Tickets are released before the count maps are cleared, because release and
        // releaseCourier read those counts.
        for (Pending pending : PENDING.values()) release(pending.leases);
        for (Lease lease : COURIER_LEASES.values()) releaseCourier(lease);
        PENDING.clear();
        COURIER_LEASES.clear();
        CHECKOUT_LEASE_COUNTS.clear();
        COURIER_LEASE_COUNTS.clear();
        CARTS.clear();
        THROTTLE.clear();
    }

    /**
     * Record equality by level and chunk lets one lease key the shared ticket counts.
     */
    private record Lease(ServerLevel level, ChunkPos chunk) {
    }

    /**
     * A player's cart. Lines may change only while no checkout is pending and no shipment exists.
     */
    private static final class Cart {
        UUID phone;
        /**
         * The village id that all lines belong to. It is null when the cart is empty after a
         * remove or clear.
         */
        UUID village;
        String color = "blue";
        /**
         * The last result code, sent to the client by publish.
         */
        String status = "idle";
        final List<Line> lines = new ArrayList<>();

        Cart(UUID phone) {
            this.phone = phone;
        }
    }

    /**
     * A queued checkout: the tick after which it gives up, and the leases to release when it ends.
     */
    private record Pending(UUID player, int deadline, List<Lease> leases) {
    }

    /**
     * One cart entry: the seller's id, the offer index, the unit count, and the offer copy taken
     * when it was added.
     */
    private record Line(UUID seller, int index, int quantity, MerchantOffer quote) {
    }

    private static final Map<UUID, Cart> CARTS = new HashMap<>();
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * The last request tick per player, used by request's 4-tick limit.
     */
    private static final Map<UUID, Integer> THROTTLE = new HashMap<>();
    /**
     * The single chunk lease currently held for each courier id.
     */
    private static final Map<UUID, Lease> COURIER_LEASES = new HashMap<>();
    /**
     * Reference counts per chunk for checkout tickets, shared by all pending checkouts.
     */
    private static final Map<Lease, Integer> CHECKOUT_LEASE_COUNTS = new HashMap<>();
    /**
     * Reference counts per chunk for courier tickets, shared by all couriers.
     */
    private static final Map<Lease, Integer> COURIER_LEASE_COUNTS = new HashMap<>();
    private static final UUID ZERO = new UUID(0, 0);
}
