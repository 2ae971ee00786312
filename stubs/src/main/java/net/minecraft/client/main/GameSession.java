// Stand-in for the host's singleplayer game: the integrated server and the client, one thread, one player.
package net.minecraft.client.main;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class GameSession {
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft client;
    private final ClientPacketListener clientConnection;

    private GameSession(Path worldDir) {
        ModLoader.load();
        server = new MinecraftServer(worldDir);
        server.start();
        player = new ServerPlayer(server, server.overworld(), "Player");
        Connection connection = new Connection();
        player.connection = new ServerGamePacketListenerImpl(connection, player);
        server.getPlayerList().placeNewPlayer(player);
        client = Minecraft.getInstance();
        clientConnection = new ClientPacketListener(connection);
        client.connect(player, clientConnection);
    }

    /** Loads the mods (once per JVM), starts the server on the world folder and joins one player. */
    public static GameSession start(Path worldDir) {
        return new GameSession(worldDir);
    }

    /** One game tick: the client handles what the server sent and ticks, then the server does the same. */
    public void tick() {
        clientConnection.tick();
        client.tick();
        player.connection.tick();
        server.tickServer();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** Runs a line as the player's chat command. */
    public void command(String line) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    /** The client leaves the game, then the server stops and saves. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(clientConnection.getConnection()));
        client.disconnect();
        server.stop();
    }
}
