/*
 * Exercises trading with a registered villager over the phone. setUp registers a level 3 farmer in
 * person and moves the player; the tests then open, rename, remove or order through client
 * requests. They read overlay messages, the menus on both sides, the TradeView packets, and
 * whether the chunks around the farmer stay loaded. A call must keep the phone screen up while its
 * merchant menu is open, and it ends when the contacts tab is left or the contact removed. Busy,
 * sleeping, too-low, stockless, unknown and dead villagers must fail, and requests that come too
 * soon must be dropped.
 */
package dev.lorvibex.trade;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;
import dev.lorvibex.client.ClientDelivery;
import dev.lorvibex.client.LorviBexClient;
import dev.lorvibex.client.PhoneScreen;
import dev.lorvibex.network.PhonePackets.Action;
import dev.lorvibex.network.PhonePackets.Order;
import dev.lorvibex.network.PhonePackets.TradeView;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.phone.PhoneStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.MerchantMenu;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class RemoteTradingTest extends GameTest {
    /**
     * Set by setUp, which each test calls first.
     */
    Villager farmer;
    UUID phone;

    static String text(String key) { return Component.translatable(key).getString(); }

    /** A level 3 farmer registered in person on a red phone; the player then stands far off, out of its chunk's reach. */
    void setUp(double farX) {
        // Follows an in-person registration: interact, register, close, then move to farX. At
        // 400.5 the four ticks after moving leave chunk 0 unloaded, as the first test checks.
        farmer = villager("farmer", 3, 2.5, 0.5);
        phone = PhoneItem.data(phone("red")).id();
        game.tick();
        player.interactOn(farmer, InteractionHand.MAIN_HAND);
        game.tick();
        LorviBexClient.register();
        game.tick(4);
        player.closeContainer();
        player.snapTo(farX, ground((int) farX, 0), 0.5, 0, 0);
        game.tick(4);
    }

    /**
     * Checks the chunk at chunkX in the row with chunk z 0, where the farmer stands; x 100 lies in
     * chunk 6 because 100 >> 4 = 6.
     */
    boolean loaded(int chunkX) { return level.getChunkSource().isLoaded(chunkX, 0); }

    /** Sends a request from the client and lets four ticks pass (the least time between accepted requests). */
    String request(Action action, UUID villager, String name) {
        // Returns every overlay message the request caused, joined with commas. An empty string
        // means no reply, and "connecting" followed by "busy" shows both steps in order.
        int before = player.overlayMessages.size();
        LorviBexClient.request(action, phone, villager, name);
        game.tick(4);
        return String.join(",", player.overlayMessages.subList(before, player.overlayMessages.size()).stream().map(Component::getString).toList());
    }

    @Test
    void callingAContactOpensItsMerchantMenuRemotelyOnThePhoneUntilHangingUp() {
        setUp(400.5);
        assertFalse(loaded(0));
        List<TradeView> views = received(TradeView.TYPE);
        // The screen shown as each view arrives (received puts the handler back after the test).
        List<Object> screens = new ArrayList<>();
        // Wraps the registered TradeView handler so it records which client screen is up when each
        // view arrives, then passes the view on.
        @SuppressWarnings("unchecked") var payload = (PayloadRegistrar.Payload<TradeView>) PayloadRegistrar.PAYLOADS.get(TradeView.TYPE.id());
        var handler = payload.handler;
        payload.handler = (view, context) -> { screens.add(game.client.screen); handler.accept(view, context); };
        // The phone dials its first contact by itself.
        PhoneScreen screen = openPhone();
        // Opening the phone alone starts the call. The connecting message and the farmer's loaded
        // chunk show the server dialled while the player stood 400 blocks away.
        assertTrue(tickUntil(10, () -> !player.overlayMessages.isEmpty() && player.overlayMessages.getLast().getString().equals(text("lorvibex.connecting"))));
        assertTrue(loaded(0));
        assertTrue(tickUntil(3, () -> player.containerMenu instanceof MerchantMenu));
        assertTrue(TradingService.isRemote(farmer));
        game.tick();
        // The phone screen was already up when the first view arrived and is still up, so the
        // merchant menu sits under it rather than replacing it.
        assertSame(screen, screens.getFirst());
        assertSame(screen, game.client.screen);
        MerchantMenu menu = assertInstanceOf(MerchantMenu.class, game.client.player.containerMenu);
        assertEquals(farmer.getOffers().size(), menu.getOffers().size());
        // The last view carries the id of the server's open container.
        assertEquals(player.containerMenu.containerId, views.getLast().container());
        assertTrue(LorviBexClient.tradeContext.remote());

        // Valid 400 blocks off; the view comes again every 20 ticks; the ticket follows the villager.
        farmer.getOffers().getFirst().increaseUses();
        int sent = views.size();
        game.tick(20);
        assertEquals(sent + 1, views.size());
        assertTrue(TradingService.isRemote(farmer) && farmer.stillValid(player));
        assertEquals(1, menu.getOffers().getFirst().getUses());
        farmer.snapTo(100.5, ground(100, 0), 0.5, 0, 0);
        game.tick(20);
        // With the farmer moved to x 100, the loaded chunk follows it: chunk 6 is loaded and chunk
        // 0 is not.
        assertTrue(loaded(6) && !loaded(0));

        // Leaving the contacts tab hangs up: the menu closes on both sides, the phone stays.
        assertTrue(click(text("lorvibex.tab.products")));
        game.tick(3);
        assertFalse(player.containerMenu instanceof MerchantMenu || game.client.player.containerMenu instanceof MerchantMenu);
        assertNull(farmer.getTradingPlayer());
        // The farmer no longer counts the player as a valid trader, and its chunk is let go.
        assertFalse(farmer.stillValid(player) || loaded(6));
        assertSame(screen, game.client.screen);
        // The player's own close still closes the phone.
        game.client.keyPressed(new KeyEvent(256, 0, 0));
        assertNull(game.client.screen);
    }

    @Test
    void renamingAndRemovingUpdateTheOpenPhoneAndRemovingHangsUp() {
        // setUp(0.5) keeps the player beside the farmer, so this call needs no distant chunk.
        setUp(0.5);
        PhoneScreen screen = openPhone();
        assertTrue(tickUntil(10, () -> TradingService.isRemote(farmer)));
        game.tick();
        assertTrue(click(text("lorvibex.rename")));
        "  Bo§b".chars().forEach(c -> game.client.charTyped((char) c));
        game.tick(3);
        game.client.keyPressed(new KeyEvent(257, 0, 0));
        game.tick(4);
        assertEquals("Bob", PhoneItem.data(player.getMainHandItem()).contacts().getFirst().name());
        // The open phone screen draws the new name without being reopened.
        assertTrue(texts().contains("Bob"));

        // Takes the last widget labelled × as the farmer's remove button.
        AbstractWidget remove = screen.children().stream().filter(w -> w.getMessage().getString().equals("×")).toList().getLast();
        game.client.mouseClicked(new MouseButtonEvent(remove.getX() + 2, remove.getY() + 2, new MouseButtonInfo(0, 0)), false);
        game.tick(2);
        assertTrue(PhoneItem.data(player.getMainHandItem()).contacts().isEmpty());
        assertFalse(texts().contains("Bob"));
        // Removing the contact also ends its call: no trading player and no merchant menu on
        // either side, while the phone screen stays.
        assertNull(farmer.getTradingPlayer());
        assertFalse(player.containerMenu instanceof MerchantMenu || game.client.player.containerMenu instanceof MerchantMenu);
        assertSame(screen, game.client.screen);
    }

    List<String> texts() {
        // Collects the text of every element drawn in one client frame, to check what the phone
        // screen shows.
        return game.client.extractFrame().drawn.stream().map(d -> d.text()).toList();
    }

    @Test
    void callsEndBusyOrUnavailableAndQuickRequestsAreDropped() {
        setUp(0.5);
        String connecting = text("lorvibex.connecting"), unavailable = text("lorvibex.unavailable");
        ServerPlayer other = new ServerPlayer(game.server, level, "Other");
        // The second player is given a connection before it trades with the farmer.
        other.connection = new ServerGamePacketListenerImpl(new Connection(), other);
        other.interactOn(farmer, InteractionHand.MAIN_HAND);
        // A call to a villager already trading with someone else connects and then reports busy.
        assertEquals(connecting + "," + text("lorvibex.busy"), request(Action.OPEN, farmer.getUUID(), ""));
        other.closeContainer();

        farmer.startSleeping(farmer.blockPosition());
        // Sleeping, level 2 and an empty offer list each end the call as unavailable and open no
        // menu.
        assertEquals(connecting + "," + unavailable, request(Action.OPEN, farmer.getUUID(), ""));
        farmer.stopSleeping();
        farmer.setVillagerData(farmer.getVillagerData().withLevel(2));
        assertEquals(connecting + "," + unavailable, request(Action.OPEN, farmer.getUUID(), ""));
        farmer.setVillagerData(farmer.getVillagerData().withLevel(3));
        var offers = List.copyOf(farmer.getOffers());
        farmer.getOffers().clear();
        assertEquals(connecting + "," + unavailable, request(Action.OPEN, farmer.getUUID(), ""));
        assertFalse(player.containerMenu instanceof MerchantMenu);

        // An unknown contact, none at all, and a dead one.
        UUID stranger = UUID.randomUUID();
        Villager mason = villager("mason", 3, -2.5, 0.5);
        // The mason is put into the index directly rather than being registered through trade.
        VillagerIndex.get(game.server).register(mason);
        PhoneStorage.write(player.getMainHandItem(), PhoneItem.data(player.getMainHandItem())
                .add(new Contact(stranger, "", Identifier.withDefaultNamespace("mason"), 3))
                .add(new Contact(mason.getUUID(), "", Identifier.withDefaultNamespace("mason"), 3)));
        // A contact the index does not know fails at once, without the connecting step.
        assertEquals(unavailable, request(Action.OPEN, stranger, ""));
        // An id that is not among the phone's contacts gets no message at all.
        assertEquals("", request(Action.OPEN, UUID.randomUUID(), ""));
        mason.hurtServer(level, new DamageSource("generic"), 1000);
        assertEquals(unavailable, request(Action.OPEN, mason.getUUID(), ""));
        // The farmer's offers are restored so that later calls can succeed.
        farmer.getOffers().addAll(offers);

        // Requests less than 4 ticks apart are dropped.
        LorviBexClient.request(Action.RENAME, phone, farmer.getUUID(), "A");
        // B comes 3 ticks after A and is dropped, and C comes 4 ticks after A and is taken, so the
        // gap is counted from the last accepted request, not from the dropped one.
        game.tick(3);
        LorviBexClient.request(Action.RENAME, phone, farmer.getUUID(), "B");
        game.tick();
        assertEquals("A", PhoneItem.data(player.getMainHandItem()).contacts().getFirst().name());
        LorviBexClient.request(Action.RENAME, phone, farmer.getUUID(), "C");
        game.tick();
        assertEquals("C", PhoneItem.data(player.getMainHandItem()).contacts().getFirst().name());
        // Three more ticks keep the next request clear of the window that C opened.
        game.tick(3);

        // A villager gone from the world is waited for 200 ticks, its chunk kept loaded, then given up.
        player.snapTo(400.5, ground(400, 0), 0.5, 0, 0);
        farmer.discard();
        // The discarded villager is not found, so the call waits and keeps chunk 0 loaded. Four
        // ticks pass inside request, then 195 and 2 more, which passes 200 and ends the wait as
        // unavailable.
        assertEquals(connecting, request(Action.OPEN, farmer.getUUID(), ""));
        assertTrue(loaded(0));
        game.tick(195);
        assertEquals(connecting, player.overlayMessages.getLast().getString());
        assertTrue(loaded(0));
        game.tick(2);
        assertEquals(unavailable, player.overlayMessages.getLast().getString());
        assertFalse(loaded(0));
    }

    @Test
    void anOrderFromTheRemoteTradeGoesIntoTheCart() {
        setUp(0.5);
        List<TradeView> views = received(TradeView.TYPE);
        assertEquals(text("lorvibex.connecting"), request(Action.OPEN, farmer.getUUID(), ""));
        int container = player.containerMenu.containerId;
        // An order for the wrong container, and one for a villager other than the farmer on the
        // call, both stay out of the cart.
        LorviBexClient.order(new Order(phone, farmer.getUUID(), container + 1, 1, 2));
        LorviBexClient.order(new Order(phone, UUID.randomUUID(), container, 1, 2));
        game.tick(4);
        assertNull(ClientDelivery.view);
        LorviBexClient.order(new Order(phone, farmer.getUUID(), container, 1, 2));
        game.tick(2);
        // The accepted order's last argument, 2, becomes the quantity of the cart's first row.
        assertEquals(2, ClientDelivery.view.rows().getFirst().quantity());
        // Another order within 4 ticks is refused: the view tells none of the 3 was ordered.
        LorviBexClient.order(new Order(phone, farmer.getUUID(), container, 1, 3));
        game.tick(2);
        assertEquals(1, ClientDelivery.view.rows().size());
        // The latest view reports 0 ordered of the 3 requested.
        assertEquals(List.of(0, 3), List.of(views.getLast().ordered(), views.getLast().requested()));
    }
}
