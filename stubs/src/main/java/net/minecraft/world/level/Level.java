// Stand-in for Minecraft's Level: plain, only what the mod and the stand-in call. Flat ground: grass at
// y=64 over dirt (60..63) and stone, air above; blocks set with setBlock override it.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public class Level {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
	public static final int GROUND = 64;
	private static final int MIN_Y = -64;
	private final ResourceKey<Level> dimension;
	private final Map<BlockPos, BlockState> placed = new HashMap<>();
	protected long gameTime;

	protected Level(ResourceKey<Level> dimension) {
		this.dimension = dimension;
	}

	public ResourceKey<Level> dimension() { return dimension; }
	public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
	public long getGameTime() { return gameTime; }

	/** The server for a server level, null on the client. */
	public MinecraftServer getServer() { return null; }

	public boolean isClientSide() { return getServer() == null; }

	public BlockState getBlockState(BlockPos pos) {
		BlockState state = placed.get(pos);
		if (state != null) return state;
		int y = pos.getY();
		return (y > GROUND || y < MIN_Y ? Blocks.AIR : y == GROUND ? Blocks.GRASS_BLOCK : y >= GROUND - 4 ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
	}

	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		placed.put(new BlockPos(pos.getX(), pos.getY(), pos.getZ()), state);
		return true;
	}

	public FluidState getFluidState(BlockPos pos) {
		return getBlockState(pos).getFluidState();
	}

	/** The y just above the column's top block of the heightmap's kind. */
	public int getHeight(Heightmap.Types type, int x, int z) {
		int top = GROUND;
		for (BlockPos pos : placed.keySet()) if (pos.getX() == x && pos.getZ() == z) top = Math.max(top, pos.getY());
		for (int y = top; y >= MIN_Y; y--) if (type.isOpaque(getBlockState(new BlockPos(x, y, z)))) return y + 1;
		return MIN_Y;
	}

	/** Whether no solid block meets the box. */
	public boolean noCollision(AABB box) {
		for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
			for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
				for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
					if (getBlockState(new BlockPos(x, y, z)).isSolidRender()) return false;
		return true;
	}
}
