/*
 * Builds 400 fresh wandering traders and checks every offer that yields a phone. Each trader has
 * at most one, always as its last offer, costing 24 emeralds with no second cost, with one use and
 * an empty contact list. Collecting the ids of the sold phones into a set checks how often phones
 * appear, and that they get distinct ids.
 */
package dev.lorvibex.mixin;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;
import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.phone.PhoneItem;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.Test;

class WanderingTraderTest extends GameTest {
    @Test
    void oneTraderInFourSellsOneNewEmptyPhoneFor24Emeralds() {
        Set<UUID> phones = new HashSet<>();
        for (int i = 0; i < 400; i++) {
            var offers = new WanderingTrader(EntityTypes.WANDERING_TRADER, level).getOffers();
            var sold = offers.stream().filter(o -> o.getResult().getItem() instanceof PhoneItem).toList();
            assertTrue(sold.size() <= 1);
            for (MerchantOffer offer : sold) {
                assertSame(offer, offers.getLast());
                assertTrue(offer.getCostA().is(Items.EMERALD) && offer.getCostA().getCount() == 24 && offer.getCostB().isEmpty());
                assertEquals(1, offer.getMaxUses());
                var data = offer.getResult().get(LorviBex.PHONE_DATA);
                assertTrue(data.contacts().isEmpty());
                phones.add(data.id());
            }
        }
        // At one trader in four, the expected count out of 400 is 100. The 60 to 140 window allows
        // for random spread, and repeated ids would also shrink the set.
        assertTrue(phones.size() > 60 && phones.size() < 140, phones.size() + " phones");
    }
}
