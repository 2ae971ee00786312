// Stand-in for Minecraft's ServerChunkCache: plain, only what the mod calls. A chunk is loaded (with its
// entities) while it lies within a ticket's radius or within PLAYER_RADIUS chunks of a player in the level.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
	public static final int PLAYER_RADIUS = 10; // a usual view distance
	private final ServerLevel level;
	private final Set<Ticket> tickets = new HashSet<>();

	private record Ticket(TicketType type, ChunkPos pos, int radius) {
	}

	public ServerChunkCache(ServerLevel level) {
		this.level = level;
	}

	public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
		tickets.add(new Ticket(type, pos, radius));
	}

	public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
		tickets.remove(new Ticket(type, pos, radius));
	}

	public LevelChunk getChunkNow(int x, int z) {
		return isLoaded(x, z) ? level.getChunk(x, z) : null;
	}

	public boolean isLoaded(int x, int z) {
		for (Ticket t : tickets)
			if (Math.abs(t.pos.x() - x) <= t.radius && Math.abs(t.pos.z() - z) <= t.radius) return true;
		for (ServerPlayer player : level.players())
			if (Math.abs((player.blockPosition().getX() >> 4) - x) <= PLAYER_RADIUS && Math.abs((player.blockPosition().getZ() >> 4) - z) <= PLAYER_RADIUS) return true;
		return false;
	}
}
