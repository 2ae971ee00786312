// Stand-in for Minecraft's BlockState: plain, only what the mod and the stand-in's flat world call.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
	private final Block block;
	private final boolean solid;
	private final FluidState fluid;
	private final TagKey<Block> tag;

	public BlockState(Block block, boolean solid, FluidState fluid, TagKey<Block> tag) {
		this.block = block;
		this.solid = solid;
		this.fluid = fluid;
		this.tag = tag;
	}

	public boolean is(Block block) { return this.block == block; }
	/**
	 * Each block here carries at most one tag, so only that tag matches; Minecraft checks the
	 * tag's full membership.
	 */
	public boolean is(TagKey<Block> tag) { return tag.equals(this.tag); }
	public boolean isAir() { return block == Blocks.AIR; }
	public boolean isSolidRender() { return solid; }
	public FluidState getFluidState() { return fluid; }
}
