/*
 * Sets up the mod in two stages. Loading the class registers a menu type, three chunk ticket types
 * and the phone data component through the static fields. onInitialize then registers debug
 * commands, one phone item and one backpack item per color, and the creative tab entries. It also
 * registers the delivery and phone payload types, with handlers for the serverbound ones, plus
 * per-tick and server-stop hooks for DeliveryService, TradingService and ContactDirectory. The
 * PHONES and BACKPACKS maps stay empty until onInitialize has run.
 */
package dev.lorvibex.fabric;

import dev.lorvibex.debug.VillageDebugCommands;
import dev.lorvibex.delivery.BackpackItem;
import dev.lorvibex.delivery.BackpackMenu;
import dev.lorvibex.delivery.DeliveryPackets;
import dev.lorvibex.delivery.DeliveryService;
import dev.lorvibex.network.PhonePackets;
import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.platform.Platform;
import dev.lorvibex.trade.ContactDirectory;
import dev.lorvibex.trade.TradingService;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

public final class LorviBex implements Platform.ModInitializer {
    /**
     * Both maps are keyed by color string; LinkedHashMap keeps the color array's order, which is
     * the order in which the creative tab listeners add the items.
     */
    public static final Map<String, PhoneItem> PHONES = new LinkedHashMap<>();
    public static final Map<String, BackpackItem> BACKPACKS = new LinkedHashMap<>();
    /**
     * Registered under lorvibex:backpack_receipt with BackpackMenu::new as the factory, and
     * enabled with the vanilla feature set.
     */
    public static final MenuType<BackpackMenu> BACKPACK_MENU = Platform.NeoRegistry.register(
            BuiltInRegistries.MENU, id("backpack_receipt"),
            new MenuType<>(BackpackMenu::new, FeatureFlags.VANILLA_SET));
    /**
     * The three ticket types (delivery_checkout, delivery_courier, remote_trade) are built with
     * identical constructor arguments and differ only in id.
     */
    public static final TicketType DELIVERY_TICKET = Platform.NeoRegistry.register(
            BuiltInRegistries.TICKET_TYPE, id("delivery_checkout"),
            new TicketType(0L, 14));
    public static final TicketType COURIER_TICKET = Platform.NeoRegistry.register(
            BuiltInRegistries.TICKET_TYPE, id("delivery_courier"),
            new TicketType(0L, 14));
    /**
     * The same PhoneData codec serves for saving (persistent) and, wrapped by
     * ByteBufCodecs.fromCodec, for syncing to clients, so a change to the codec changes both the
     * saved format and the network format.
     */
    public static final DataComponentType<PhoneData> PHONE_DATA = Platform.NeoRegistry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, id("phone_data"),
            DataComponentType.<PhoneData>builder()
                    .persistent(PhoneData.CODEC)
                    .networkSynchronized(ByteBufCodecs.fromCodec(PhoneData.CODEC).cast())
                    .build());
    public static final TicketType REMOTE_TICKET = Platform.NeoRegistry.register(
            BuiltInRegistries.TICKET_TYPE, id("remote_trade"),
            new TicketType(0L, 14));

    /**
     * For example, id("delivery_view") gives lorvibex:delivery_view.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("lorvibex", path);
    }

    @Override
    public void onInitialize() {
        VillageDebugCommands.register();
        // Each color registers two items, for example "red" gives lorvibex:phone_red and
        // lorvibex:backpack_red. Both stack to 1. The backpack also receives its color string.
        for (String color : new String[]{"black", "white", "red", "blue", "green", "purple", "pink", "yellow"}) {
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id("phone_" + color));
            PHONES.put(color, Platform.NeoRegistry.register(BuiltInRegistries.ITEM, key,
                    new PhoneItem(new Item.Properties().setId(key).stacksTo(1))));
            ResourceKey<Item> backpackKey = ResourceKey.create(Registries.ITEM, id("backpack_" + color));
            BACKPACKS.put(color, Platform.NeoRegistry.register(BuiltInRegistries.ITEM, backpackKey,
                    new BackpackItem(new Item.Properties().setId(backpackKey).stacksTo(1), color)));
        }
        // There are two separate listeners on the same tab, one adding every phone and one every
        // backpack; the lambdas read the maps when invoked, not when registered.
        Platform.CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .register(entries -> PHONES.values().forEach(entries::accept));
        Platform.CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .register(entries -> BACKPACKS.values().forEach(entries::accept));

        // Each delivery payload type is registered for its direction with its codec. The two
        // serverbound ones, Request and Quantity, get receivers that pass the sending player and
        // the payload to DeliveryService. View is clientbound and gets no receiver here.
        Platform.PayloadTypeRegistry.serverboundPlay().register(
                DeliveryPackets.Request.TYPE, DeliveryPackets.Request.CODEC);
        Platform.PayloadTypeRegistry.clientboundPlay().register(
                DeliveryPackets.View.TYPE, DeliveryPackets.View.CODEC);
        Platform.ServerPlayNetworking.registerGlobalReceiver(DeliveryPackets.Request.TYPE,
                (packet, context) -> DeliveryService.request(context.player(), packet));
        Platform.PayloadTypeRegistry.serverboundPlay().register(
                DeliveryPackets.Quantity.TYPE, DeliveryPackets.Quantity.CODEC);
        Platform.ServerPlayNetworking.registerGlobalReceiver(DeliveryPackets.Quantity.TYPE,
                (packet, context) -> DeliveryService.quantity(context.player(), packet));
        // DeliveryService runs at the end of every server tick, and its clear method is called
        // once the server has stopped; TradingService and ContactDirectory are hooked the same way
        // below.
        Platform.ServerTickEvents.END_SERVER_TICK.register(DeliveryService::tick);
        Platform.ServerLifecycleEvents.SERVER_STOPPED.register(DeliveryService::clear);

        // Of the phone payloads, Request, Order and AtlasRequest are serverbound and get receivers
        // below; the seven others are clientbound and only have their type and codec registered
        // here.
        Platform.PayloadTypeRegistry.serverboundPlay().register(
                PhonePackets.Request.TYPE, PhonePackets.Request.CODEC);
        Platform.PayloadTypeRegistry.serverboundPlay().register(
                PhonePackets.Order.TYPE, PhonePackets.Order.CODEC);
        Platform.PayloadTypeRegistry.clientboundPlay().register(
                PhonePackets.TradeView.TYPE, PhonePackets.TradeView.CODEC);
        Platform.PayloadTypeRegistry.clientboundPlay().register(
                PhonePackets.Notice.TYPE, PhonePackets.Notice.CODEC);
        Platform.PayloadTypeRegistry.clientboundPlay().register(
                PhonePackets.Snapshot.TYPE, PhonePackets.Snapshot.CODEC);
        Platform.PayloadTypeRegistry.clientboundPlay().register(
                PhonePackets.Context.TYPE, PhonePackets.Context.CODEC);
        Platform.PayloadTypeRegistry.clientboundPlay().register(
                PhonePackets.Directory.TYPE, PhonePackets.Directory.CODEC);
        Platform.PayloadTypeRegistry.clientboundPlay().register(
                PhonePackets.Villages.TYPE, PhonePackets.Villages.CODEC);
        Platform.PayloadTypeRegistry.clientboundPlay().register(
                PhonePackets.AtlasView.TYPE, PhonePackets.AtlasView.CODEC);
        Platform.PayloadTypeRegistry.serverboundPlay().register(
                PhonePackets.AtlasRequest.TYPE, PhonePackets.AtlasRequest.CODEC);
        // AtlasRequest goes to ContactDirectory, while Request and Order go to TradingService,
        // each with the sending player.
        Platform.ServerPlayNetworking.registerGlobalReceiver(PhonePackets.AtlasRequest.TYPE,
                (packet, context) -> ContactDirectory.atlas(context.player(), packet));
        Platform.ServerPlayNetworking.registerGlobalReceiver(PhonePackets.Request.TYPE,
                (packet, context) -> TradingService.request(context.player(), packet));
        Platform.ServerPlayNetworking.registerGlobalReceiver(PhonePackets.Order.TYPE,
                (packet, context) -> TradingService.order(context.player(), packet));
        Platform.ServerTickEvents.END_SERVER_TICK.register(TradingService::tick);
        Platform.ServerLifecycleEvents.SERVER_STOPPED.register(TradingService::clear);
        Platform.ServerTickEvents.END_SERVER_TICK.register(ContactDirectory::tick);
        Platform.ServerLifecycleEvents.SERVER_STOPPED.register(ContactDirectory::clear);
    }
}
