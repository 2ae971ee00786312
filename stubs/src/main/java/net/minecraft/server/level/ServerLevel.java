// Stand-in for Minecraft's ServerLevel: plain, only what the mod and the stand-in call. It keeps every
// entity added to it; only those in loaded chunks (see ServerChunkCache) are ticked and found.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final ServerChunkCache chunkSource = new ServerChunkCache(this);
	private final DimensionDataStorage dataStorage;
	private final Map<UUID, Entity> entities = new LinkedHashMap<>();

	public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataDir) {
		super(dimension);
		this.server = server;
		this.dataStorage = new DimensionDataStorage(dataDir);
	}

	@Override
	public MinecraftServer getServer() { return server; }
	public ServerChunkCache getChunkSource() { return chunkSource; }
	public DimensionDataStorage getDataStorage() { return dataStorage; }

	public List<ServerPlayer> players() {
		List<ServerPlayer> players = new ArrayList<>();
		for (Entity entity : entities.values()) if (entity instanceof ServerPlayer player && !player.isRemoved()) players.add(player);
		return players;
	}

	private boolean loaded(Entity entity) {
		return !entity.isRemoved() && chunkSource.isLoaded(entity.blockPosition().getX() >> 4, entity.blockPosition().getZ() >> 4);
	}

	/** The entity with this UUID if it is in a loaded chunk, else null. */
	public Entity getEntity(UUID id) {
		Entity entity = entities.get(id);
		return entity != null && loaded(entity) ? entity : null;
	}

	/** The entities in loaded chunks. */
	public Iterable<Entity> getAllEntities() {
		return entities.values().stream().filter(this::loaded).toList();
	}

	/** Adds the entity unless one with its UUID is already in the level. */
	public boolean addFreshEntity(Entity entity) {
		return entities.putIfAbsent(entity.getUUID(), entity) == null;
	}

	public void addNewPlayer(ServerPlayer player) {
		entities.put(player.getUUID(), player);
	}

	public void removePlayer(ServerPlayer player) {
		entities.remove(player.getUUID(), player);
	}

	public boolean hasChunk(int x, int z) {
		return chunkSource.isLoaded(x, z);
	}

	public boolean areEntitiesLoaded(long chunk) {
		return chunkSource.isLoaded((int) chunk, (int) (chunk >> 32));
	}

	/** Loads (makes) the chunk; it stays loaded only under a ticket or near a player. */
	public LevelChunk getChunk(int x, int z) {
		return new LevelChunk(this, new ChunkPos(x, z));
	}

	/** One tick: the game time advances, then every entity in a loaded chunk ticks; removed entities leave the level. */
	public void tick() {
		gameTime++;
		for (Entity entity : List.copyOf(entities.values())) if (loaded(entity)) entity.tick();
		entities.values().removeIf(Entity::isRemoved);
	}
}
