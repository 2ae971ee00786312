// Stand-in for Minecraft's Commands: plain, only what the mod and the stand-in host call.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builders.LiteralArgumentBuilder;
import com.mojang.brigadier.builders.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.minecraft.network.chat.Component;

public class Commands {
	public static final int LEVEL_GAMEMASTERS = 2;
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	public static Predicate<CommandSourceStack> hasPermission(int level) {
		return source -> source.hasPermission(level);
	}

	public CommandDispatcher<CommandSourceStack> getDispatcher() {
		return dispatcher;
	}

	/** Runs a command line (a leading "/" is dropped); a syntax error goes to the source as a failure. Returns the result, 0 on failure. */
	public int performPrefixedCommand(CommandSourceStack source, String command) {
		String line = command.startsWith("/") ? command.substring(1) : command;
		try {
			return dispatcher.execute(line, source);
		} catch (CommandSyntaxException e) {
			source.sendFailure(e.getRawMessage() instanceof Component c ? c : Component.literal(e.getMessage()));
			return 0;
		}
	}
}
