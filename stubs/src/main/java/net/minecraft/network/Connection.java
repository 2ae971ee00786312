// Stand-in for Minecraft's Connection: the in-memory link between the integrated server and the client.
// Payloads are encoded with their registered codec when sent and decoded and handled on the far side's next tick.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Connection {
    private final List<Consumer<IPayloadContext>> clientbound = new ArrayList<>();
    private final List<Consumer<IPayloadContext>> serverbound = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public void send(CustomPacketPayload payload, boolean toServer) {
        Identifier id = payload.type().id();
        PayloadRegistrar.Payload<CustomPacketPayload> registered = (PayloadRegistrar.Payload<CustomPacketPayload>) PayloadRegistrar.PAYLOADS.get(id);
        if (registered == null || registered.toServer != toServer) {
            throw new IllegalStateException("No payload " + id + " registered to the " + (toServer ? "server" : "client"));
        }
        ByteBuf bytes = Unpooled.buffer();
        registered.codec.encode(new RegistryFriendlyByteBuf(bytes, RegistryAccess.INSTANCE), payload);
        queue(toServer, context -> {
            RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(bytes, RegistryAccess.INSTANCE);
            CustomPacketPayload decoded = registered.codec.decode(in);
            if (in.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + id + " left " + in.readableBytes() + " bytes unread");
            }
            BiConsumer<CustomPacketPayload, IPayloadContext> handler = registered.handler;
            if (handler == null) {
                throw new IllegalStateException("No handler for payload " + id);
            }
            handler.accept(decoded, context);
        });
    }

    public void queue(boolean toServer, Consumer<IPayloadContext> message) {
        (toServer ? serverbound : clientbound).add(message);
    }

    /** Runs what was queued for one side before this call; what those messages queue waits for the next run. */
    public void run(boolean serverSide, IPayloadContext context) {
        List<Consumer<IPayloadContext>> queue = serverSide ? serverbound : clientbound;
        List<Consumer<IPayloadContext>> now = List.copyOf(queue);
        queue.clear();
        now.forEach(message -> message.accept(context));
    }
}
