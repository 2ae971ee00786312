package dev.lorvibex.delivery;

import dev.lorvibex.GameTest;
import dev.lorvibex.client.ClientDelivery;
import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.network.PhonePackets;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.platform.ClientHooks;
import dev.lorvibex.trade.TradingService;
import dev.lorvibex.village.VillageLedger;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;

/** A farmer of level 3 registered on a red phone, 64 emeralds in slot 5; orders go through a remote session. */
abstract class DeliveryGame extends GameTest {
    protected Villager seller;
    protected UUID phone;

    @BeforeEach void contact() {
        ClientDelivery.view = null;
        seller = villager("farmer", 3, 2.5, 0.5);
        phone = PhoneItem.data(phone("red")).id();
        player.getInventory().setItem(5, new ItemStack(Items.EMERALD, 64));
        game.tick();
        player.interactOn(seller, InteractionHand.MAIN_HAND);
        game.tick();
        TradingService.request(player, new PhonePackets.Request(PhonePackets.Action.REGISTER, phone, new UUID(0, 0), ""));
        player.closeContainer();
        game.tick(4);
    }

    /** Sends a payload from the client and lets both sides handle it and the answer. */
    protected void send(CustomPacketPayload payload) {
        ClientHooks.ClientPlayNetworking.send(payload);
        game.tick(5);
    }

    /** Orders quantity units of the seller's offer as the phone does: a remote session, then Order, then closing it. */
    protected void order(int offer, int quantity) {
        send(new PhonePackets.Request(PhonePackets.Action.OPEN, phone, seller.getUUID(), ""));
        tickUntil(20, () -> player.containerMenu instanceof MerchantMenu);
        send(new PhonePackets.Order(phone, seller.getUUID(), player.containerMenu.containerId, offer, quantity));
        send(new PhonePackets.Request(PhonePackets.Action.CLOSE, phone, seller.getUUID(), ""));
    }

    protected void request(DeliveryPackets.Action action, int row, String color) {
        ClientDelivery.request(phone, action, row, color);
        game.tick(5);
    }

    protected DeliveryPackets.View view() {
        return ClientDelivery.view;
    }

    /** A courier that has reached the player: a tagged villager with the backpack of the colour, and its shipment. */
    protected Villager courier(List<ItemStack> cargo, String color, boolean synthetic, BlockPos origin) {
        Villager courier = villager("nitwit", 1, 3.5, 2.5);
        courier.addTag(DeliveryService.COURIER_TAG);
        courier.setItemSlot(EquipmentSlot.CHEST, new ItemStack(LorviBex.BACKPACKS.get(color)));
        UUID village = VillageLedger.get(game.server).liveVillage(seller).id();
        DeliveryLedger.get(game.server).put(new DeliveryLedger.Shipment(player.getUUID(), phone, village, Level.OVERWORLD.identifier(),
                origin, courier.blockPosition(), courier.getUUID(), color, cargo, synthetic, true, false));
        return courier;
    }

    /** How many of the item the 36 main inventory slots hold. */
    protected int count(Item item) {
        int n = 0;
        for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).is(item)) n += player.getInventory().getItem(i).getCount();
        return n;
    }
}
