// Stand-in for Minecraft's MinecraftServer: plain, only what the mod and the stand-in call. One flat
// overworld; saved data in <worldDir>/data.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
	private final Path worldDir;
	private final PlayerList playerList = new PlayerList();
	private final ServerAdvancementManager advancements = new ServerAdvancementManager();
	private final Commands commands = new Commands();
	private ServerLevel overworld;
	private int tickCount;

	public MinecraftServer(Path worldDir) {
		this.worldDir = worldDir;
	}

	/** Makes the overworld, loads the advancements and registers the commands. */
	public void start() {
		overworld = new ServerLevel(this, Level.OVERWORLD, worldDir.resolve("data"));
		advancements.load();
		NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.INTEGRATED, new CommandBuildContext()));
	}

	/** One tick: the levels tick their entities, then ServerTickEvent.Post. */
	public void tickServer() {
		tickCount++;
		overworld.tick();
		NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
	}

	/** Players leave, saved data is written, then ServerStoppedEvent. */
	public void stop() {
		for (var player : List.copyOf(playerList.getPlayers())) playerList.remove(player);
		overworld.getDataStorage().saveAndJoin();
		NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
	}

	public int getTickCount() { return tickCount; }
	public Path getWorldPath() { return worldDir; }
	public ServerLevel overworld() { return overworld; }
	public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
	public PlayerList getPlayerList() { return playerList; }
	public ServerAdvancementManager getAdvancements() { return advancements; }
	public Commands getCommands() { return commands; }
	public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }

	public ServerLevel getLevel(ResourceKey<Level> dimension) {
		return dimension.equals(Level.OVERWORLD) ? overworld : null;
	}
}
