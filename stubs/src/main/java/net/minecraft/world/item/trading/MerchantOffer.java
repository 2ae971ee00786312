// Stand-in for Minecraft's MerchantOffer: plain, only what the mod calls.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * One trade. The first cost's count rises with demand times the price multiplier and moves by the
 * special price difference, kept between 1 and a stack. Both codecs write what the getters report.
 */
public class MerchantOffer {
    /**
     * Every field but buyB is required here and there is no rewardExp field; Minecraft's codec
     * gives most fields defaults and also stores rewardExp.
     */
    public static final Codec<MerchantOffer> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemCost.CODEC.fieldOf("buy").forGetter(MerchantOffer::getItemCostA),
            ItemCost.CODEC.optionalFieldOf("buyB").forGetter(MerchantOffer::getItemCostB),
            ItemStack.CODEC.fieldOf("sell").forGetter(MerchantOffer::getResult),
            Codec.INT.fieldOf("uses").forGetter(MerchantOffer::getUses),
            Codec.INT.fieldOf("maxUses").forGetter(MerchantOffer::getMaxUses),
            Codec.INT.fieldOf("xp").forGetter(MerchantOffer::getXp),
            Codec.FLOAT.fieldOf("priceMultiplier").forGetter(MerchantOffer::getPriceMultiplier),
            Codec.INT.fieldOf("demand").forGetter(MerchantOffer::getDemand),
            Codec.INT.fieldOf("specialPrice").forGetter(MerchantOffer::getSpecialPriceDiff)
    ).apply(i, MerchantOffer::new));
    /**
     * The wire order differs from Minecraft's, which writes the result before the second cost and
     * also sends an out-of-stock flag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MerchantOffer> STREAM_CODEC = StreamCodec.of((buf, offer) -> {
        ItemCost.STREAM_CODEC.encode(buf, offer.getItemCostA());
        buf.writeBoolean(offer.getItemCostB().isPresent());
        offer.getItemCostB().ifPresent(cost -> ItemCost.STREAM_CODEC.encode(buf, cost));
        ItemStack.STREAM_CODEC.encode(buf, offer.getResult());
        for (int value : new int[]{offer.getUses(), offer.getMaxUses(), offer.getXp(), Float.floatToIntBits(offer.getPriceMultiplier()), offer.getDemand(), offer.getSpecialPriceDiff()})
            buf.writeInt(value);
    }, buf -> new MerchantOffer(ItemCost.STREAM_CODEC.decode(buf), buf.readBoolean() ? Optional.of(ItemCost.STREAM_CODEC.decode(buf)) : Optional.empty(),
            ItemStack.STREAM_CODEC.decode(buf), buf.readInt(), buf.readInt(), buf.readInt(), Float.intBitsToFloat(buf.readInt()), buf.readInt(), buf.readInt()));
    private ItemCost baseCostA;
    private Optional<ItemCost> costB;
    private ItemStack result;
    private int uses;
    private int maxUses;
    private int specialPriceDiff;
    private int demand;
    private float priceMultiplier;
    private int xp;

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp,
            float priceMultiplier, int demand, int specialPriceDiff) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
        this.demand = demand;
        this.specialPriceDiff = specialPriceDiff;
    }

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, 0, maxUses, xp, priceMultiplier, 0, 0);
    }

    public ItemCost getItemCostA() { return baseCostA; }
    public Optional<ItemCost> getItemCostB() { return costB; }
    public ItemStack getCostA() { return baseCostA.itemStack().copyWithCount(getModifiedCostCount(baseCostA)); }
    public ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY); }
    public ItemStack getResult() { return result; }

    private int getModifiedCostCount(ItemCost cost) {
        int extra = Math.max(0, (int) Math.floor(cost.count() * demand * priceMultiplier));
        return Math.clamp(cost.count() + extra + specialPriceDiff, 1, cost.itemStack().getMaxStackSize());
    }

    public int getUses() { return uses; }
    public int getMaxUses() { return maxUses; }
    public int getXp() { return xp; }
    public int getDemand() { return demand; }
    public float getPriceMultiplier() { return priceMultiplier; }
    public int getSpecialPriceDiff() { return specialPriceDiff; }
    public void addToSpecialPriceDiff(int diff) { specialPriceDiff += diff; }
    public void resetSpecialPriceDiff() { specialPriceDiff = 0; }
    public void increaseUses() { uses++; }
    public void resetUses() { uses = 0; }
    public boolean isOutOfStock() { return uses >= this.maxUses; }
    public void setToOutOfStock() { uses = this.maxUses; }

    /** Demand rises by the uses and falls by the unused stock. */
    public void updateDemand() { demand = demand + uses - (this.maxUses - uses); }

    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        return baseCostA.test(a) && a.getCount() >= getModifiedCostCount(baseCostA)
                && costB.map(cost -> cost.test(b) && b.getCount() >= cost.count()).orElse(b.isEmpty());
    }

    /** Takes the price from the two payment stacks; false (nothing taken) if they do not pay it. */
    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.shrink(getCostA().getCount());
        if (!getCostB().isEmpty()) b.shrink(getCostB().getCount());
        return true;
    }

    public MerchantOffer copy() {
        return new MerchantOffer(baseCostA, costB, result.copy(), uses, maxUses, xp, priceMultiplier, demand, specialPriceDiff);
    }
}
