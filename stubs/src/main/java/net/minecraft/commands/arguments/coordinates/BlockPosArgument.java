// Stand-in for Minecraft's BlockPosArgument: plain, only what the mod calls. Parses "x y z" with
// "~" (relative to the source's position) in any place.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
	/** Per axis: whether it is relative ("~"), and the number. */
	public record Coordinates(boolean[] relative, double[] value) {
		BlockPos resolve(Vec3 origin) {
			double[] base = {origin.x, origin.y, origin.z};
			double[] at = new double[3];
			for (int i = 0; i < 3; i++) at[i] = relative[i] ? base[i] + value[i] : value[i];
			return BlockPos.containing(new Vec3(at[0], at[1], at[2]));
		}
	}

	public static BlockPosArgument blockPos() {
		return new BlockPosArgument();
	}

	public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, Coordinates.class).resolve(context.getSource().getPosition());
	}

	@Override
	public Coordinates parse(StringReader reader) throws CommandSyntaxException {
		boolean[] relative = new boolean[3];
		double[] value = new double[3];
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				if (!reader.canRead() || reader.peek() != ' ') throw new CommandSyntaxException(new LiteralMessage("Incomplete (expected 3 coordinates)"));
				reader.skip();
			}
			String word = reader.readUnquotedString();
			// Only "~" is recognised; Minecraft's local "^" coordinates are rejected here as
			// invalid integers.
			relative[i] = word.startsWith("~");
			String number = relative[i] ? word.substring(1) : word;
			try {
				value[i] = number.isEmpty() && relative[i] ? 0 : relative[i] ? Double.parseDouble(number) : Integer.parseInt(number);
			} catch (NumberFormatException e) {
				throw new CommandSyntaxException(new LiteralMessage("Invalid integer '" + word + "'"));
			}
		}
		return new Coordinates(relative, value);
	}
}
