/*
 * Copies the benefits of a villager's live village onto its trade offers, and tests whether a
 * villager counts toward a player's village quotas.
 */
package dev.lorvibex.village;

import java.util.UUID;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.trading.MerchantOffer;

public final class VillageEconomy {
    private VillageEconomy() {}

    public static void apply(Villager villager, VillageLedger ledger) {
        VillageSnapshot live = ledger.liveVillage(villager);
        VillageGrowth.Benefits benefits = live == null ? null : live.benefits();
        // With no live village, each offer gets discount 0 and supply 1; the cast throws unless
        // every offer implements VillageOffer.
        for (MerchantOffer offer : villager.getOffers())
            ((VillageOffer) offer).lorvibex$benefits(
                    benefits == null ? 0 : benefits.discount(), benefits == null ? 1 : benefits.supply());
    }

    public static boolean eligible(Villager villager, VillageLedger ledger, UUID player) {
        String role = villager.getVillagerData().profession().unwrapKey().orElseThrow().identifier().getPath();
        return villager.isAlive() && !villager.isBaby() && VillageGrowth.BASE.containsKey(role)
                && (villager.getVillagerData().level() >= 3 || ledger.hasCharter(player));
    }
}
