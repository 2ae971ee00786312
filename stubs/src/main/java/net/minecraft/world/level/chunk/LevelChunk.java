// Stand-in for Minecraft's LevelChunk: plain, only what the mod calls; a view of its level's blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
	private final Level level;
	private final ChunkPos pos;

	public LevelChunk(Level level, ChunkPos pos) {
		this.level = level;
		this.pos = pos;
	}

	public boolean isEmpty() {
		return false;
	}

	/** The y of the column's top block (x and z within the chunk). */
	public int getHeight(Heightmap.Types type, int x, int z) {
		return level.getHeight(type, (pos.x() << 4) + (x & 15), (pos.z() << 4) + (z & 15)) - 1;
	}

	public BlockState getBlockState(BlockPos pos) {
		return level.getBlockState(pos);
	}
}
