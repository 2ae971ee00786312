// Stand-in for Minecraft's Blocks: plain, only the blocks the mod and the stand-in's flat world name.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
	public static final Block AIR = new Block(false, FluidState.EMPTY, null);
	public static final Block STONE = solid();
	public static final Block DEEPSLATE = solid();
	public static final Block DIRT = solid();
	public static final Block GRASS_BLOCK = solid();
	public static final Block SAND = solid();
	public static final Block RED_SAND = solid();
	public static final Block SNOW = new Block(false, FluidState.EMPTY, null);
	public static final Block SNOW_BLOCK = solid();
	/**
	 * Ice is not solid here, so the stub's heightmaps pass through it; Minecraft's
	 * MOTION_BLOCKING_NO_LEAVES stops on ice.
	 */
	public static final Block ICE = new Block(false, FluidState.EMPTY, null);
	public static final Block WATER = new Block(false, FluidState.WATER, null);
	public static final Block OAK_LEAVES = new Block(false, FluidState.EMPTY, BlockTags.LEAVES);

	private Blocks() {
	}

	private static Block solid() {
		return new Block(true, FluidState.EMPTY, null);
	}
}
