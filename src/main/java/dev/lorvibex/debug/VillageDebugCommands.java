/*
 * Registers a gamemaster-only "lorvibex debug" command tree that lists the villages held by the
 * village ledger and prepares one village's residents as contacts on the phone the player holds.
 * The three "master" forms find the village from the caller's position, from a given block
 * position, or from a suggested UUID, and each ends in prepare. prepare runs all of its checks
 * before it changes anything: a held phone, every resident loaded, no resident trading with
 * another player, and room on the phone. Only then does it grow babies, give missing professions,
 * raise each resident to level 5 and rewrite the phone's contacts. The ledger is asked to observe
 * the area before each lookup and again after prepare has made its changes.
 */
package dev.lorvibex.debug;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.lorvibex.mixin.VillagerAccess;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.phone.PhoneStorage;
import dev.lorvibex.platform.Platform;
import dev.lorvibex.trade.TradingService;
import dev.lorvibex.trade.VillagerIndex;
import dev.lorvibex.village.VillageGrowth;
import dev.lorvibex.village.VillageLedger;
import dev.lorvibex.village.VillageSnapshot;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.item.ItemStack;

public final class VillageDebugCommands {
	private VillageDebugCommands() {
	}

	/**
	 * Every message key gets the prefix "lorvibex.debug.", so callers pass only the suffix, such
	 * as "no_village".
	 */
	private static Component text(String key, Object... arguments) {
		return Component.translatable("lorvibex.debug." + key, arguments);
	}

	/**
	 * Wraps a translated message in a command exception, so Brigadier reports it to the source as
	 * a failed command.
	 */
	private static CommandSyntaxException failure(String key) {
		return new SimpleCommandExceptionType(text(key)).create();
	}

	/**
	 * Builds the tree only when the platform's command registration event fires.
	 */
	public static void register() {
		Platform.CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) -> register(dispatcher));
	}

	/**
	 * The permission requirement sits on the root literal, so every subcommand inherits it.
	 * "master" with no arguments uses the block that contains the source's exact position.
	 */
	private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("lorvibex")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("debug")
						.then(Commands.literal("villages").executes(c -> list(c.getSource())))
						.then(Commands.literal("master")
								.executes(c -> at(c.getSource(), BlockPos.containing(c.getSource().getPosition())))
								.then(Commands.literal("at")
										.then(Commands.argument("position", BlockPosArgument.blockPos())
												.executes(c -> at(c.getSource(), BlockPosArgument.getBlockPos(c, "position")))))
								.then(Commands.argument("village", UuidArgument.uuid())
										.suggests((c, b) -> {
											// Each suggestion is a village UUID, with a tooltip
											// that shows its name, its dimension and the X/Z of
											// its center.
											for (var village : VillageLedger.get(c.getSource().getServer()).all()) {
												b.suggest(village.id().toString(), text("village", village.name(), village.dimension().toString(), village.center().getX(), village.center().getZ()));
											}
											return b.buildFuture();
										})
										.executes(c -> byId(c.getSource(), UuidArgument.getUuid(c, "village"))))))
		);
	}

	/**
	 * Observing the player first lets the ledger record their surroundings before it lists. The
	 * command result is the number of villages listed, and an empty ledger fails instead of
	 * reporting zero.
	 */
	private static int list(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		VillageLedger ledger = VillageLedger.get(source.getServer());
		ledger.observe(player);
		List<VillageSnapshot> villages = ledger.all();
		if (villages.isEmpty()) throw failure("no_village");
		for (VillageSnapshot v : villages) {
			source.sendSuccess(() -> text("listed", v.id().toString(), v.name(), v.dimension().toString(), v.center().getX(), v.center().getY(), v.center().getZ(), v.census().residents()), false);
		}
		return villages.size();
	}

	/**
	 * Observation runs around the target position before the lookup, so the lookup sees whatever
	 * that observation recorded.
	 */
	private static int at(CommandSourceStack source, BlockPos position) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		VillageLedger ledger = VillageLedger.get(source.getServer());
		ledger.observeAt(player, source.getLevel(), position);
		var village = ledger.at(source.getLevel().dimension().identifier(), position);
		if (village == null) throw failure("no_village");
		return prepare(source, ledger, village, source.getLevel());
	}

	private static int byId(CommandSourceStack source, UUID id) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		VillageLedger ledger = VillageLedger.get(source.getServer());
		var village = ledger.find(id);
		if (village == null) throw failure("no_village");
		// The snapshot stores only a dimension identifier. When no level with that key is loaded,
		// the result is null and the command fails as "unloaded".
		ServerLevel level = source.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, village.dimension()));
		if (level == null) throw failure("unloaded");
		ledger.observeAt(player, level, village.center());
		// The village is read again by id after observeAt, so prepare works on the snapshot as it
		// stands after that observation.
		return prepare(source, ledger, ledger.find(id), level);
	}

	/**
	 * Returns the number of residents prepared. Every failure is thrown before the first change to
	 * a villager or to the phone.
	 */
	private static int prepare(CommandSourceStack source, VillageLedger ledger, VillageSnapshot village, ServerLevel level) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ItemStack phone = PhoneItem.held(player);
		if (phone.isEmpty()) throw failure("phone_required");
		List<Villager> residents = ledger.loadedResidents(level, village.id());
		// The check is all or nothing: if no resident is loaded, or any resident is unloaded, the
		// whole village is refused.
		if (residents.isEmpty() || ledger.unloadedResidents(level, village.id()) > 0) throw failure("unloaded");
		if (residents.stream().anyMatch(v -> v.getTradingPlayer() != null && v.getTradingPlayer() != player)) throw failure("busy");
		PhoneData current = PhoneItem.data(phone);
		// Keying by villager UUID keeps the existing contact order and lets a resident who is
		// already a contact be replaced in place rather than added twice.
		LinkedHashMap<UUID, Contact> contacts = new LinkedHashMap<>();
		for (Contact contact : current.contacts()) contacts.put(contact.villager(), contact);
		// Only residents who are not contacts yet count against capacity. Example: with 3 contacts
		// and 5 residents, 2 of them already contacts, 3 + 3 = 6 is compared with the limit.
		long additions = residents.stream().filter(v -> !contacts.containsKey(v.getUUID())).count();
		if (contacts.size() + additions > PhoneData.MAX_CONTACTS) throw failure("capacity");
		// Counts only the professions listed in VillageGrowth.BASE. leastCovered uses these counts
		// to spread new assignments across professions.
		HashMap<String, Integer> counts = new HashMap<>();
		for (Villager resident : residents) {
			String job = resident.getVillagerData().profession().unwrapKey().orElseThrow().identifier().getPath();
			if (VillageGrowth.BASE.containsKey(job)) counts.merge(job, 1, Integer::sum);
		}
		player.closeContainer();
		int promoted = 0;
		int assigned = 0;
		int grown = 0;
		for (Villager resident : residents) {
			// Setting the age to 0 turns a baby into an adult.
			if (resident.isBaby()) {
				resident.setAge(0);
				grown++;
			}
			var data = resident.getVillagerData();
			String job = data.profession().unwrapKey().orElseThrow().identifier().getPath();
			// A resident whose profession is not in BASE gets the least covered one at level 1.
			// The count is bumped at once, so the next such resident sees the updated spread.
			if (!VillageGrowth.BASE.containsKey(job)) {
				job = leastCovered(counts);
				counts.merge(job, 1, Integer::sum);
				var key = ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(job));
				resident.setVillagerData(data.withProfession(level.registryAccess().lookupOrThrow(Registries.VILLAGER_PROFESSION).getOrThrow(key)).withLevel(1));
				assigned++;
			}
			// The result is discarded. In vanilla, getOffers fills an empty offer list, so the
			// villager has its first trades before its career advances.
			resident.getOffers();
			// promoted counts villagers, not levels gained.
			if (resident.getVillagerData().level() < 5) promoted++;
			while (resident.getVillagerData().level() < 5) ((VillagerAccess) resident).lorvibex$advanceCareer(level);
			// Experience is raised to at least the threshold for leaving level 4. A villager that
			// already has more keeps its own value.
			resident.setVillagerXp(Math.max(resident.getVillagerXp(), VillagerData.getMaxXpPerLevel(4)));
			var vd = resident.getVillagerData();
			Contact previous = contacts.get(resident.getUUID());
			// A contact keeps the name it had before, or an empty name if it is new. Its level is
			// always recorded as 5.
			contacts.put(resident.getUUID(), new Contact(resident.getUUID(), previous == null ? "" : previous.name(), vd.profession().unwrapKey().orElseThrow().identifier(), 5, vd.type().unwrapKey().orElseThrow().identifier()));
			VillagerIndex.get(source.getServer()).register(resident);
		}
		// The phone is written once, with existing contacts first and new residents after them in
		// resident order.
		PhoneStorage.write(phone, new PhoneData(current.id(), List.copyOf(contacts.values())));
		ledger.observeAt(player, level, village.center());
		TradingService.refreshContacts(player);
		// Copies into effectively final locals so the message lambda can capture them.
		int changed = promoted;
		int reassigned = assigned;
		int adults = grown;
		source.sendSuccess(() -> text("prepared", village.id().toString(), residents.size(), additions, changed, reassigned, adults), true);
		return residents.size();
	}

	// Picks the profession whose count is lowest relative to its base weight.
	private static String leastCovered(Map<String, Integer> counts) {
		// Cross-multiplication compares count/base between professions without dividing. Example:
		// a with count 2 and base 4 against b with count 1 and base 1 gives 2*1 = 2 against 1*4 =
		// 4, so a (ratio 0.5) wins over b (ratio 1). The long casts keep the products from
		// overflowing. When ratios tie, min keeps the earlier key in the key set's iteration
		// order.
		return VillageGrowth.BASE.keySet().stream()
				.min((a, b) -> Long.compare((long) counts.getOrDefault(a, 0) * VillageGrowth.BASE.get(b), (long) counts.getOrDefault(b, 0) * VillageGrowth.BASE.get(a)))
				.orElseThrow();
	}
}
