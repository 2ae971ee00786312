// Stand-in for Minecraft's Heightmap: plain, only the types the mod calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
	private Heightmap() {
	}

	public enum Types {
		WORLD_SURFACE(state -> !state.isAir()),
		MOTION_BLOCKING_NO_LEAVES(state -> (state.isSolidRender() || !state.getFluidState().isEmpty()) && !state.is(BlockTags.LEAVES));

		private final Predicate<BlockState> counts;

		Types(Predicate<BlockState> counts) {
			this.counts = counts;
		}

		/** Whether a block of this state stops the column's height here. */
		public boolean isOpaque(BlockState state) {
			return counts.test(state);
		}
	}
}
