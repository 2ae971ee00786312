/*
 * Client-side registration helpers that queue keys, payload receivers, menu screens, HUD layers
 * and special model renderers in static collections until install hooks them to NeoForge's mod-bus
 * registration events, which replay the queued entries when fired. Tick and logout callbacks go
 * through Platform.Callbacks on NeoForge's game bus instead. Registrations must be made before the
 * matching event fires, normally during onInitializeClient, since entries added after an event has
 * fired are not in the list it replayed.
 */
package dev.lorvibex.platform;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientHooks {
    private ClientHooks() {
    }

    /**
     * Saves a screenshot of the main render target into the game directory under name, and passes
     * the resulting chat message to callback.
     */
    public static void capture(Minecraft client, String name, Consumer<Component> callback) {
        Screenshot.grab(client.gameDirectory, name, client.gameRenderer.mainRenderTarget(), 1, callback);
    }

    /**
     * Implemented by the client initializer that install runs before adding any listener.
     */
    public interface ClientModInitializer {
        void onInitializeClient();
    }

    /**
     * Context handed to payload handlers; it holds only the client instance.
     */
    public record ClientContext(Minecraft client) {
    }

    public static final class ClientPlayNetworking {
        /**
         * Receivers wait here until RegisterClientPayloadHandlersEvent, then each registers its
         * type with the event.
         */
        private static final List<Consumer<RegisterClientPayloadHandlersEvent>> HANDLERS = new ArrayList<>();

        public static <T extends CustomPacketPayload> void registerGlobalReceiver(
                CustomPacketPayload.Type<T> type,
                BiConsumer<T, ClientContext> handler
        ) {
            // NeoForge's own handler context is ignored; the client instance is fetched when each
            // payload arrives.
            HANDLERS.add(event -> event.register(type, (payload, context) ->
                    handler.accept(payload, new ClientContext(Minecraft.getInstance()))));
        }

        public static void send(CustomPacketPayload payload) {
            ClientPacketDistributor.sendToServer(payload);
        }

        /**
         * False while there is no connection or when the connection has no channel for this
         * payload's id, so callers can skip sending.
         */
        public static boolean canSend(CustomPacketPayload.Type<?> type) {
            var connection = Minecraft.getInstance().getConnection();
            return connection != null && connection.hasChannel(type.id());
        }
    }

    public static final class ClientTickEvents {
        /**
         * Fired at the end of each client tick through ClientTickEvent.Post.
         */
        public static final Platform.Callbacks<Consumer<Minecraft>> END_CLIENT_TICK = new Platform.Callbacks<>();
    }

    public static final class ClientPlayConnectionEvents {
        /**
         * Fired when the client player logs out, with the closing connection.
         */
        public static final Platform.Callbacks<BiConsumer<Connection, Minecraft>> DISCONNECT = new Platform.Callbacks<>();
    }

    public static final class KeyMappingHelper {
        private static final List<KeyMapping> KEYS = new ArrayList<>();

        public static KeyMapping registerKeyMapping(KeyMapping key) {
            KEYS.add(key);
            return key;
        }
    }

    public static final class Models {
        /**
         * Public map filled directly by callers; the LinkedHashMap keeps registration in insertion
         * order.
         */
        public static final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> ID_MAPPER = new LinkedHashMap<>();
    }

    public static final class Menus {
        private static final List<Consumer<RegisterMenuScreensEvent>> SCREENS = new ArrayList<>();

        public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
                MenuType<M> type,
                MenuScreens.ScreenConstructor<M, U> constructor
        ) {
            // Deferred until RegisterMenuScreensEvent fires.
            SCREENS.add(event -> event.register(type, constructor));
        }
    }

    public static final class VanillaHudElements {
        public static final Identifier CHAT = VanillaGuiLayers.CHAT;
    }

    public static final class HudElementRegistry {
        private static final List<Consumer<RegisterGuiLayersEvent>> LAYERS = new ArrayList<>();

        public static void attachElementBefore(
                Identifier other,
                Identifier id,
                BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer
        ) {
            // Uses registerBelow, so the new layer is drawn beneath the named one; layer::accept
            // adapts the BiConsumer to the layer type the event expects.
            LAYERS.add(event -> event.registerBelow(other, id, layer::accept));
        }
    }

    public static void install(IEventBus bus, ClientModInitializer initializer) {
        // The initializer runs first so its registrations sit in the lists before any listener can
        // replay them.
        initializer.onInitializeClient();
        bus.addListener((RegisterClientPayloadHandlersEvent event) -> ClientPlayNetworking.HANDLERS.forEach(c -> c.accept(event)));
        bus.addListener((RegisterKeyMappingsEvent event) -> KeyMappingHelper.KEYS.forEach(event::register));
        bus.addListener((RegisterSpecialModelRendererEvent event) -> Models.ID_MAPPER.forEach(event::register));
        bus.addListener((RegisterMenuScreensEvent event) -> Menus.SCREENS.forEach(c -> c.accept(event)));
        bus.addListener((RegisterGuiLayersEvent event) -> HudElementRegistry.LAYERS.forEach(c -> c.accept(event)));
        // Tick and logout listeners go on NeoForge's game bus, not the mod bus passed in.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> ClientTickEvents.END_CLIENT_TICK
                .fire(c -> c.accept(Minecraft.getInstance())));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> ClientPlayConnectionEvents.DISCONNECT.fire(c ->
                c.accept(event.getConnection(), Minecraft.getInstance())));
    }
}
