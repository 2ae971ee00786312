// Stand-in for Minecraft's ClientPacketListener: the client end of the Connection.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean hasChannel(Identifier id) {
        return PayloadRegistrar.PAYLOADS.containsKey(id);
    }

    public void send(CustomPacketPayload payload) {
        connection.send(payload, true);
    }

    /** Handles what the server sent since the last call. */
    public void tick() {
        connection.run(false, () -> Minecraft.getInstance().player);
    }
}
