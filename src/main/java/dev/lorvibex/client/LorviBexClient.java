/*
 * Wires up the client side of the mod: it registers the backpack screen, the delivery HUD element,
 * the phone and backpack model codecs, the tuning key, a tick handler and a set of packet
 * receivers. Two static fields hold the shared state. tradeContext keeps the last context packet.
 * phoneScreen keeps one PhoneScreen that snapshot and trade packets create or refresh, and that
 * the notice, directory, village and atlas receivers feed only when the packet names the same
 * phone id. A disconnect clears both, along with the display, the contacts and the delivery view,
 * so nothing carries into the next session.
 */
package dev.lorvibex.client;

import dev.lorvibex.delivery.DeliveryPackets;
import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.network.PhonePackets;
import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.platform.ClientHooks;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

public final class LorviBexClient implements ClientHooks.ClientModInitializer {
    /**
     * Last context packet received from the server; each new one replaces it, and it is reset to
     * null on disconnect.
     */
    public static PhonePackets.Context tradeContext;
    public static final KeyMapping TUNE_KEY=
            new KeyMapping("key.lorvibex.tune_phone", 75, KeyMapping.Category.INVENTORY);
    /**
     * Single cached phone screen, identified by the phone id it shows. Most receivers compare
     * against phoneId() before touching it, so packets for another phone are dropped unless they
     * carry enough data to build a replacement.
     */
    private static PhoneScreen phoneScreen;

    @Override
    public void onInitializeClient() {
        ClientHooks.Menus.register(LorviBex.BACKPACK_MENU, BackpackScreen::new);
        ClientHooks.HudElementRegistry.attachElementBefore(ClientHooks.VanillaHudElements.CHAT,
                LorviBex.id("delivery_tracker"), DeliveryHud::extract);
        ClientHooks.Models.ID_MAPPER.put(LorviBex.id("phone"), PhoneRenderer.Unbaked.CODEC);
        ClientHooks.Models.ID_MAPPER.put(LorviBex.id("backpack"), BackpackRenderer.Unbaked.CODEC);
        ClientHooks.ClientPlayNetworking.registerGlobalReceiver(DeliveryPackets.View.TYPE,
                (packet, context) -> { ClientDelivery.view=packet;
                    if(phoneScreen!=null&&phoneScreen.phoneId().equals(packet.phone())) phoneScreen.delivery(packet); });
        ClientHooks.KeyMappingHelper.registerKeyMapping(TUNE_KEY);
        ClientHooks.ClientTickEvents.END_CLIENT_TICK.register(client -> {
            PhoneDisplay.tick(client);
            // getGameTime() advances once per tick, so contacts refresh on every tenth tick; ticks
            // without a level skip the refresh.
            if(client.level!=null&&client.level.getGameTime()%10==0) ClientContacts.refresh(client);
            while(TUNE_KEY.consumeClick()) if(ClientPlatform.screen(client)==null&&client.player!=null&&!PhoneItem.held(client.player).isEmpty()) ClientPlatform.setScreen(client,new PhoneTuningScreen(null));
        });
        ClientHooks.ClientPlayNetworking.registerGlobalReceiver(PhonePackets.Context.TYPE,
                (packet, context) -> tradeContext=packet);
        ClientHooks.ClientPlayNetworking.registerGlobalReceiver(PhonePackets.Snapshot.TYPE,
                (packet, context) -> {
                    Minecraft mc=context.client();
                    // A snapshot for the cached phone updates that screen in place and keeps its
                    // state; a snapshot for any other phone builds a fresh screen that replaces
                    // the cache. The screen is opened only when the packet asks for it.
                    if(phoneScreen!=null&&phoneScreen.phoneId().equals(packet.data().id())) phoneScreen.update(packet.data());
                    else phoneScreen=new PhoneScreen(packet.data());
                    if(packet.open()) PhoneDisplay.open(mc,phoneScreen);
                });
        ClientHooks.ClientPlayNetworking.registerGlobalReceiver(PhonePackets.TradeView.TYPE,
                (packet, context) -> { Minecraft mc=context.client();
                    // A trade view is ignored unless the player still has the merchant menu the
                    // server named by container id and is holding the phone the packet names.
                    if(mc.player==null||!(mc.player.containerMenu instanceof MerchantMenu menu)||menu.containerId!=packet.container()) return;
                    PhoneData held=PhoneItem.held(mc.player).get(LorviBex.PHONE_DATA);
                    if(held==null||!held.id().equals(packet.phone())) return;
                    // With no matching cached screen, a new one is built from the held item's data
                    // so the trade has a screen to land on.
                    if(phoneScreen==null||!phoneScreen.phoneId().equals(packet.phone())) phoneScreen=new PhoneScreen(held);
                    phoneScreen.acceptTrade(packet);
                    // The screen is raised only if the phone is not booting, no tuning screen is
                    // open and it is not already current, so a trade update never pulls the player
                    // out of tuning.
                    if(!PhoneDisplay.booting()&&!tuning(ClientPlatform.screen(mc))&&ClientPlatform.screen(mc)!=phoneScreen) {
                        PhoneDisplay.show(phoneScreen); ClientPlatform.setScreen(mc,phoneScreen); } });
        ClientHooks.ClientPlayNetworking.registerGlobalReceiver(PhonePackets.Notice.TYPE,
                (packet, context) -> { if(phoneScreen!=null&&phoneScreen.phoneId().equals(packet.phone())) phoneScreen.notice(packet.status()); });
        ClientHooks.ClientPlayNetworking.registerGlobalReceiver(PhonePackets.Directory.TYPE,
                (packet, context) -> { if(phoneScreen!=null&&phoneScreen.phoneId().equals(packet.phone())) phoneScreen.directory(packet); });
        ClientHooks.ClientPlayNetworking.registerGlobalReceiver(PhonePackets.Villages.TYPE,
                (packet, context) -> { if(phoneScreen!=null&&phoneScreen.phoneId().equals(packet.phone())) phoneScreen.villages(packet); });
        ClientHooks.ClientPlayNetworking.registerGlobalReceiver(PhonePackets.AtlasView.TYPE,
                (packet, context) -> { if(phoneScreen!=null&&phoneScreen.phoneId().equals(packet.phone())) phoneScreen.atlas(packet); });
        ClientHooks.ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            tradeContext=null; phoneScreen=null; PhoneDisplay.clear(); ClientContacts.clear(); ClientDelivery.view=null;
        });
    }

    public static void request(PhonePackets.Action action, UUID phone, UUID villager, String name) {
        ClientHooks.ClientPlayNetworking.send(new PhonePackets.Request(action,phone,villager,name));
    }
    public static void order(PhonePackets.Order order) { ClientHooks.ClientPlayNetworking.send(order); }
    public static void atlas(PhonePackets.AtlasRequest request) { ClientHooks.ClientPlayNetworking.send(request); }

    /**
     * True only while a living player holds the phone whose id the cached screen shows, and either
     * that screen or a tuning screen is current. A missing item, a different phone or any other
     * screen gives false.
     */
    public static boolean keepPhoneScreen(Minecraft client) {
        if(client.player==null||!client.player.isAlive()||phoneScreen==null) return false;
        PhoneData held=PhoneItem.held(client.player).get(LorviBex.PHONE_DATA);
        return held!=null&&held.id().equals(phoneScreen.phoneId())&&(ClientPlatform.screen(client)==phoneScreen||tuning(ClientPlatform.screen(client)));
    }

    static boolean tuning(Screen screen) {
        return screen instanceof PhoneTuningScreen||screen instanceof BackpackTuningScreen;
    }

    public static void register() {
        LocalPlayer p=Minecraft.getInstance().player; if(p==null) return;
        ItemStack stack=PhoneItem.held(p); PhoneData data=stack.get(LorviBex.PHONE_DATA);
        // Sends a REGISTER request for the phone in hand. Nothing is sent when there is no player
        // or the held stack carries no phone data.
        if(data!=null) request(PhonePackets.Action.REGISTER,data.id(),new UUID(0,0),"");
    }
}
