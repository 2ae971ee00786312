// Stand-in for NeoForge's PayloadRegistrar: keeps each payload type's codec, direction and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PayloadRegistrar {
    /** A registered payload; the client handler comes later, from RegisterClientPayloadHandlersEvent. */
    public static final class Payload<T extends CustomPacketPayload> {
        public final StreamCodec<? super RegistryFriendlyByteBuf, T> codec;
        public final boolean toServer;
        public BiConsumer<T, IPayloadContext> handler;

        Payload(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, boolean toServer, BiConsumer<T, IPayloadContext> handler) {
            this.codec = codec;
            this.toServer = toServer;
            this.handler = handler;
        }
    }

    public static final Map<Identifier, Payload<?>> PAYLOADS = new LinkedHashMap<>();

    public <T extends CustomPacketPayload> void playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, IPayloadContext> handler) {
        add(type, new Payload<>(codec, true, handler));
    }

    public <T extends CustomPacketPayload> void playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        add(type, new Payload<>(codec, false, null));
    }

    private static void add(CustomPacketPayload.Type<?> type, Payload<?> payload) {
        if (PAYLOADS.putIfAbsent(type.id(), payload) != null) {
            throw new IllegalStateException("Payload registered twice: " + type.id());
        }
    }
}
