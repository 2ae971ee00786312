// Stand-in for Minecraft's MerchantOffers: plain, only what the mod calls.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public static final Codec<MerchantOffers> CODEC = MerchantOffer.CODEC.listOf().xmap(MerchantOffers::new, offers -> offers);
    public static final StreamCodec<RegistryFriendlyByteBuf, MerchantOffers> STREAM_CODEC = StreamCodec.of((buf, offers) -> {
        buf.writeVarInt(offers.size());
        for (MerchantOffer offer : offers) MerchantOffer.STREAM_CODEC.encode(buf, offer);
    }, buf -> {
        MerchantOffers offers = new MerchantOffers();
        for (int i = buf.readVarInt(); i > 0; i--) offers.add(MerchantOffer.STREAM_CODEC.decode(buf));
        return offers;
    });

    public MerchantOffers() { }

    private MerchantOffers(Collection<MerchantOffer> offers) {
        super(offers);
    }

    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers();
        for (MerchantOffer offer : this) copy.add(offer.copy());
        return copy;
    }

    /** The offer the two payment stacks pay for, trying the hinted one first; null if none. */
    public MerchantOffer getRecipeFor(ItemStack a, ItemStack b, int hint) {
        // When the hinted offer is not paid, this falls back to scanning every offer; Minecraft's
        // version returns null when a hint above zero is given and that offer is not paid.
        if (hint >= 0 && hint < size() && get(hint).satisfiedBy(a, b)) return get(hint);
        for (MerchantOffer offer : this) if (offer.satisfiedBy(a, b)) return offer;
        return null;
    }
}
