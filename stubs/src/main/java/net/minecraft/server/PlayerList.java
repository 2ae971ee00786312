// Stand-in for Minecraft's PlayerList: plain, only what the mod and the stand-in call.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
	private final List<ServerPlayer> players = new ArrayList<>();

	/** Puts the player (whose connection is set) into its level. */
	public void placeNewPlayer(ServerPlayer player) {
		players.add(player);
		player.level().addNewPlayer(player);
	}

	/** The player leaves: out of the list and its level, and marked disconnected. */
	public void remove(ServerPlayer player) {
		players.remove(player);
		player.level().removePlayer(player);
		player.disconnect();
	}

	public List<ServerPlayer> getPlayers() {
		return players;
	}

	public ServerPlayer getPlayer(UUID id) {
		for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
		return null;
	}
}
