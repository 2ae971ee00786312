/*
 * Routes custom play payloads over NeoForge networking. register records each payload type with
 * its buffer codec in a serverbound or clientbound table, and server and client record the
 * matching handlers. install binds every recorded type when RegisterPayloadHandlerEvent fires.
 * Outgoing payloads are looked up by type id and wrapped in a Wire that encodes them with their
 * codec. Incoming bytes are decoded into a Wire whose payload is handed to the handler on the
 * context's work handler. Types must be registered before that event fires, because only entries
 * present at that moment are bound.
 */
package dev.lorvibex.legacy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlerEvent;
import net.neoforged.neoforge.network.handling.IPlayPayloadHandler;
import net.neoforged.neoforge.network.registration.IPayloadRegistrar;

public final class LegacyNeoNetwork {
    /**
     * Payload types handled by the server, keyed by id. Insertion order is the order in which they
     * are bound.
     */
    private static final Map<ResourceLocation, Entry<?>> SERVER = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Entry<?>> CLIENT = new LinkedHashMap<>();
    private static final Map<ResourceLocation, BiConsumer<LegacyPayload, ServerPlayer>> SERVER_HANDLERS = new HashMap<>();
    private static final Map<ResourceLocation, Consumer<LegacyPayload>> CLIENT_HANDLERS = new HashMap<>();

    private LegacyNeoNetwork() {
    }

    public static <T extends LegacyPayload> void register(
            boolean server,
            LegacyPayload.Type<T> type,
            LegacyCodec<? super FriendlyByteBuf, T> codec
    ) {
        // A second registration of the same id on the same side throws rather than replacing the
        // first codec.
        Map<ResourceLocation, Entry<?>> sink = server ? SERVER : CLIENT;
        if (sink.putIfAbsent(type.id(), new Entry<T>(type, codec)) != null) {
            throw new IllegalStateException("Duplicate packet: " + type.id());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends LegacyPayload> void server(
            LegacyPayload.Type<T> type,
            BiConsumer<T, ServerPlayer> handler
    ) {
        // The stored lambda casts back to T. It is found through packet.type().id(), so a payload
        // must report the type it was registered under.
        if (SERVER_HANDLERS.putIfAbsent(type.id(), (packet, player) ->
                handler.accept((T) packet, player)) != null) {
            throw new IllegalStateException("Duplicate server handler");
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends LegacyPayload> void client(
            LegacyPayload.Type<T> type,
            Consumer<T> handler
    ) {
        if (CLIENT_HANDLERS.putIfAbsent(type.id(), packet ->
                handler.accept((T) packet)) != null) {
            throw new IllegalStateException("Duplicate client handler");
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends LegacyPayload> Entry<T> entry(boolean server, ResourceLocation id) {
        return (Entry<T>) Objects.requireNonNull((server ? SERVER : CLIENT).get(id), "Unregistered packet: " + id);
    }

    /**
     * Handlers are looked up only when a payload arrives, so a type without a handler fails at
     * that point with a NullPointerException. Server dispatch also requires a player.
     */
    private static void dispatch(boolean server, LegacyPayload packet, ServerPlayer player) {
        if (server) {
            Objects.requireNonNull(SERVER_HANDLERS.get(packet.type().id()), "Missing server handler")
                    .accept(packet, Objects.requireNonNull(player));
            return;
        }

        Objects.requireNonNull(CLIENT_HANDLERS.get(packet.type().id()), "Missing client handler")
                .accept(packet);
    }

    /**
     * Takes the id and codec of the entry registered for the packet's type on the given side; an
     * unregistered type throws.
     */
    private static Wire wire(boolean server, LegacyPayload packet) {
        Entry<LegacyPayload> entry = entry(server, packet.type().id());
        return new Wire(entry.type.id(), packet, entry.codec);
    }

    public static void install(IEventBus bus) {
        bus.addListener((RegisterPayloadHandlerEvent event) -> {
            IPayloadRegistrar registrar = event.registrar("lorvibex").versioned("1");
            for (Entry<?> entry : SERVER.values()) {
                bind(registrar, entry, true);
            }
            for (Entry<?> entry : CLIENT.values()) {
                bind(registrar, entry, false);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends LegacyPayload> void bind(
            IPayloadRegistrar registrar,
            Entry<T> entry,
            boolean server
    ) {
        // The wire record carries the codec widened to the common payload type.
        LegacyCodec<? super FriendlyByteBuf, LegacyPayload> codec =
                (LegacyCodec<? super FriendlyByteBuf, LegacyPayload>) (LegacyCodec<?, ?>) entry.codec;
        // The reader decodes with the entry's own codec. The widened codec travels with the Wire
        // for writing, and CustomPacketPayload's id() comes from the Wire's id component.
        registrar.play(entry.type.id(),
                buffer -> new Wire(entry.type.id(),
                        entry.codec.decode((FriendlyByteBuf) buffer),
                        codec),
                builder -> {
                    // Handling is moved onto the work handler before dispatch. On the server the
                    // sending player is required, while client handlers get null.
                    IPlayPayloadHandler<Wire> handler = (wire, context) -> context.workHandler()
                            .execute(() -> dispatch(server,
                                    wire.packet,
                                    server ? (ServerPlayer) context.player().orElseThrow() : null));
                    if (server) {
                        builder.server(handler);
                    } else {
                        builder.client(handler);
                    }
                });
    }

    public static void toClient(ServerPlayer player, LegacyPayload packet) {
        // Clientbound packets must be registered with server=false, because this looks them up in
        // the client table.
        PacketDistributor.PLAYER.with(player).send(wire(false, packet));
    }

    public static void toServer(LegacyPayload packet) {
        PacketDistributor.SERVER.noArg().send(wire(true, packet));
    }

    /**
     * A null connection counts as unable to send; otherwise the connection's check for that id
     * decides.
     */
    public static boolean canSend(ServerPlayer player, ResourceLocation id) {
        return player.connection != null && player.connection.isConnected(id);
    }

    private record Entry<T extends LegacyPayload>(
            LegacyPayload.Type<T> type,
            LegacyCodec<? super FriendlyByteBuf, T> codec
    ) {
    }

    private record Wire(
            ResourceLocation id,
            LegacyPayload packet,
            LegacyCodec<? super FriendlyByteBuf, LegacyPayload> codec
    ) implements CustomPacketPayload {
        @Override
        public void write(FriendlyByteBuf buffer) {
            codec.encode(buffer, packet);
        }
    }
}
