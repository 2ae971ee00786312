/*
 * Phone item: using it on the server opens the trading list for the stack in that hand through
 * TradingService, while the client side only returns CONSUME.
 */
package dev.lorvibex.phone;

import dev.lorvibex.trade.TradingService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class PhoneItem extends Item {
    public PhoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            TradingService.list(serverPlayer, player.getItemInHand(hand));
        }
        return InteractionResult.CONSUME;
    }

    /**
     * The main hand is checked first, so a phone there wins over one in the offhand; with no phone
     * in either, ItemStack.EMPTY is returned.
     */
    public static ItemStack held(Player player) {
        if (player.getMainHandItem().getItem() instanceof PhoneItem) {
            return player.getMainHandItem();
        }
        if (player.getOffhandItem().getItem() instanceof PhoneItem) {
            return player.getOffhandItem();
        }
        return ItemStack.EMPTY;
    }

    /**
     * Goes through PhoneStorage.read, which may write to the stack.
     */
    public static PhoneData data(ItemStack phone) {
        return PhoneStorage.read(phone);
    }
}
