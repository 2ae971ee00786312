// Stand-in for Minecraft's CommandSourceStack: plain, only what the mod calls. Messages go to the
// player's kept system messages.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
	private final MinecraftServer server;
	private final ServerLevel level;
	private final Vec3 position;
	private final ServerPlayer player;
	private final int permission;

	public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, ServerPlayer player, int permission) {
		this.server = server;
		this.level = level;
		this.position = position;
		this.player = player;
		this.permission = permission;
	}

	public MinecraftServer getServer() { return server; }
	public ServerLevel getLevel() { return level; }
	public Vec3 getPosition() { return position; }
	public boolean hasPermission(int level) { return permission >= level; }

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (player == null) throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
		return player;
	}

	/**
	 * broadcastToAdmins is ignored and a source without a player drops the message; Minecraft
	 * sends to the underlying command source and can echo to operators.
	 */
	public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
		if (player != null) player.sendSystemMessage(message.get());
	}

	public void sendFailure(Component message) {
		if (player != null) player.sendSystemMessage(message);
	}
}
