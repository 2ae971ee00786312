// Stand-in for Minecraft's UuidArgument: plain, only what the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.UUID;

public class UuidArgument implements ArgumentType<UUID> {
	public static UuidArgument uuid() {
		return new UuidArgument();
	}

	public static UUID getUuid(CommandContext<?> context, String name) {
		return context.getArgument(name, UUID.class);
	}

	@Override
	public UUID parse(StringReader reader) throws CommandSyntaxException {
		String text = reader.readUnquotedString();
		try {
			if (text.matches("[0-9a-fA-F]+(-[0-9a-fA-F]+){4}")) return UUID.fromString(text);
		} catch (IllegalArgumentException ignored) {
		}
		// Unlike Minecraft, the error has a literal, untranslated message and carries no reader
		// position.
		throw new CommandSyntaxException(new LiteralMessage("Invalid UUID"));
	}
}
