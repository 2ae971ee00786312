// Stand-in for Minecraft's Block: plain, only what the mod and the stand-in's flat world call.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Block {
	private final BlockState state;

	/** solid: a full opaque cube; leaves: in BlockTags.LEAVES. */
	public Block(boolean solid, FluidState fluid, TagKey<Block> tag) {
		this.state = new BlockState(this, solid, fluid, tag);
	}

	public BlockState defaultBlockState() {
		return state;
	}
}
