// Stand-in for Minecraft's Villager: plain, only what the mod calls.
package net.minecraft.world.entity.npc.villager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

/**
 * Each level of a job adds two offers on its trade item: the item for an emerald, and emeralds for
 * the item. Trades earn xp and reputation with the trading player; reputation lowers that player's
 * prices. The level rises when the xp reaches the next threshold and no one is trading.
 */
public class Villager extends AbstractVillager {
    public static final int MAX_REPUTATION = 25;
    private static final int RESTOCK_INTERVAL = 12000;
    private VillagerData villagerData = new VillagerData(BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.PLAINS),
            BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE), 1);
    private int villagerXp;
    private final Map<UUID, Integer> reputation = new HashMap<>();

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() { return villagerData; }

    /** A new profession drops the old offers. */
    public void setVillagerData(VillagerData data) {
        if (!data.profession().equals(villagerData.profession())) offers = null;
        villagerData = data;
    }

    @Override public int getVillagerXp() { return villagerXp; }
    public void setVillagerXp(int xp) { villagerXp = xp; }

    /** Declared here (as die is) so the villager's own tick can be hooked. */
    @Override public void tick() {
        super.tick();
    }

    @Override protected void customServerAiStep(ServerLevel level) {
        int current = villagerData.level();
        if (!isTrading() && VillagerData.canLevelUp(current) && villagerXp >= VillagerData.getMaxXpPerLevel(current)) increaseMerchantCareer(level);
        if (offers != null && level.getGameTime() % RESTOCK_INTERVAL == 0) restock();
    }

    @Override public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!isAlive() || isTrading() || isSleeping() || isBaby()) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (getOffers().isEmpty()) return InteractionResult.CONSUME;
        startTrading(player);
        return InteractionResult.SUCCESS;
    }

    private void startTrading(Player player) {
        updateSpecialPrices(player);
        setTradingPlayer(player);
        openTradingScreen(player, getDisplayName(), villagerData.level());
    }

    /** Lowers each price by the player's reputation times the offer's price multiplier. */
    private void updateSpecialPrices(Player player) {
        int rep = reputation.getOrDefault(player.getUUID(), 0);
        if (rep != 0) for (MerchantOffer offer : getOffers()) offer.addToSpecialPriceDiff(-(int) Math.floor(rep * offer.getPriceMultiplier()));
    }

    private void resetSpecialPrices() {
        if (offers != null) for (MerchantOffer offer : offers) offer.resetSpecialPriceDiff();
    }

    /** Ending a trade (the trading player set to null) resets the special prices. */
    @Override public void setTradingPlayer(Player player) {
        boolean stopping = getTradingPlayer() != null && player == null;
        super.setTradingPlayer(player);
        if (stopping) resetSpecialPrices();
    }

    @Override protected void rewardTradeXp(MerchantOffer offer) {
        villagerXp += offer.getXp();
        if (getTradingPlayer() != null) reputation.merge(getTradingPlayer().getUUID(), 2, (a, b) -> Math.min(MAX_REPUTATION, a + b));
    }

    private void increaseMerchantCareer(ServerLevel level) {
        setVillagerData(villagerData.withLevel(villagerData.level() + 1));
        updateTrades(level);
    }

    private void restock() {
        for (MerchantOffer offer : offers) {
            offer.updateDemand();
            offer.resetUses();
        }
    }

    @Override protected void updateTrades(ServerLevel level) {
        Item item = tradeItem(villagerData.profession().unwrapKey().orElseThrow().identifier().getPath());
        if (item == null) return;
        int l = villagerData.level();
        getOffers().add(new MerchantOffer(new ItemCost(item, 6 + 2 * l), new ItemStack(Items.EMERALD), 16, 2 * l, 0.05F));
        getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, l), new ItemStack(item, 2 + 2 * l), 12, 5 * l, 0.05F));
    }

    private static Item tradeItem(String job) {
        return switch (job) {
            case "armorer", "toolsmith" -> Items.COAL;
            case "butcher" -> Items.CHICKEN;
            case "cartographer" -> Items.PAPER;
            case "cleric" -> Items.ROTTEN_FLESH;
            case "farmer" -> Items.WHEAT;
            case "fisherman" -> Items.STRING;
            case "fletcher" -> Items.STICK;
            case "leatherworker" -> Items.LEATHER;
            case "librarian" -> Items.BOOK;
            case "mason" -> Items.CLAY_BALL;
            case "shepherd" -> Items.WHITE_WOOL;
            case "weaponsmith" -> Items.IRON_INGOT;
            default -> null;
        };
    }

    @Override public void die(DamageSource source) {
        super.die(source);
    }
}
