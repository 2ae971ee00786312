/*
 * Grants the mod's advancements from phone contact counts, completed order counts and village
 * stage, all through one lookup that does nothing when the advancement id is not loaded. Each
 * check stands alone, so one call can grant several advancements.
 */
package dev.lorvibex.progress;

import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.village.VillageGrowth;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Awards the mod's advancements for phone and village milestones. */
public final class PhoneAchievements {
	private PhoneAchievements()
	{
	}

	private static void award(ServerPlayer player, String id)
	{
		// Looks up the advancement in the lorvibex namespace; an id with no loaded advancement is
		// skipped without error.
		AdvancementHolder advancement = player.level().getServer().getAdvancements()
				.get(Identifier.fromNamespaceAndPath("lorvibex", id));
		if (advancement != null) {
			// Grants the criterion named "completed"; awarding one already earned is left to the
			// advancement tracker.
			player.getAdvancements().award(advancement, "completed");
		}
	}

	public static void contacts(ServerPlayer player, PhoneData data)
	{
		if (!data.contacts().isEmpty()) {
			award(player, "first_contact");
		}
		// A list of 13 or more contacts also earns the first_contact award above.
		if (data.contacts().size() >= 13) {
			award(player, "contact_network");
		}
	}

	public static void order(ServerPlayer player, int completed)
	{
		if (completed > 0) {
			award(player, "remote_order");
		}
		if (completed >= 16) {
			award(player, "bulk_order");
		}
	}

	public static void village(ServerPlayer player, VillageGrowth.Stage stage, boolean charter)
	{
		if (charter) {
			award(player, "market_charter");
		}
		// These checks compare enum declaration order, so every stage declared at or after
		// COMPLETE, or after DEDICATED_I, passes.
		if (stage.ordinal() >= VillageGrowth.Stage.COMPLETE.ordinal()) {
			award(player, "complete_market");
		}
		if (stage.ordinal() >= VillageGrowth.Stage.DEDICATED_I.ordinal()) {
			award(player, "dedicated_market");
		}
		if (stage == VillageGrowth.Stage.FULL_DEDICATED) {
			award(player, "full_dedicated_market");
		}
	}
}
