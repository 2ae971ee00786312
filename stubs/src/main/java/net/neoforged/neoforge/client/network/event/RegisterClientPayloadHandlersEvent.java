// Stand-in for NeoForge's RegisterClientPayloadHandlersEvent: sets the client handler of a registered payload.
package net.neoforged.neoforge.client.network.event;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterClientPayloadHandlersEvent extends Event {
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, BiConsumer<T, IPayloadContext> handler) {
        PayloadRegistrar.Payload<T> payload = (PayloadRegistrar.Payload<T>) Objects.requireNonNull(PayloadRegistrar.PAYLOADS.get(type.id()), "Unregistered payload " + type.id());
        if (payload.toServer) {
            throw new IllegalStateException("Client handler for a payload sent to the server: " + type.id());
        }
        payload.handler = handler;
    }
}
