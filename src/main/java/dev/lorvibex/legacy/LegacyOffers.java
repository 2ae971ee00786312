/*
 * Provides codecs and deep copies for villager trade offers.
 */
package dev.lorvibex.legacy;

import com.mojang.serialization.Codec;

import dev.lorvibex.village.VillageOffer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public final class LegacyOffers {
    private LegacyOffers() {
    }

    /**
     * Stores the whole offer list as one NBT compound.
     */
    public static final Codec<MerchantOffers> CODEC =
            LegacyItems.COMPOUND.xmap(MerchantOffers::new, MerchantOffers::createTag);

    public static final LegacyCodec<FriendlyByteBuf, MerchantOffers> STREAM_CODEC =
            LegacyCodec.of(
                    (buffer, offers) -> offers.writeToStream(buffer),
                    MerchantOffers::createFromStream
            );

    public static MerchantOffer copy(MerchantOffer source) {
        // Copies through the NBT form, then passes both offers to lorvibex$copyBenefits. Both are
        // cast to VillageOffer, so an offer that does not implement it throws ClassCastException.
        MerchantOffer copy = new MerchantOffer(source.createTag());
        ((VillageOffer) source).lorvibex$copyBenefits((VillageOffer) copy);
        return copy;
    }

    /**
     * Builds a new list with each offer copied, keeping their order.
     */
    public static MerchantOffers copy(MerchantOffers source) {
        MerchantOffers copy = new MerchantOffers();
        source.forEach(offer -> copy.add(copy(offer)));
        return copy;
    }
}
