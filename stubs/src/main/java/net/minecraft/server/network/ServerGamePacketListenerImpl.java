// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server end of a player's Connection.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    public boolean hasChannel(Identifier id) {
        return PayloadRegistrar.PAYLOADS.containsKey(id);
    }

    public void send(CustomPacketPayload payload) {
        connection.send(payload, false);
    }

    /** A host-side message, run on the client's next tick. */
    public void sendVanilla(Consumer<Minecraft> action) {
        connection.queue(false, context -> action.accept(Minecraft.getInstance()));
    }

    /** Handles what the client sent since the last call, on the server thread. */
    public void tick() {
        connection.run(true, () -> player);
    }
}
