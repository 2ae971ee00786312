// Stand-in for Minecraft's FluidState: plain, only what the mod calls.
package net.minecraft.world.level.material;

public final class FluidState {
	public static final FluidState EMPTY = new FluidState();
	public static final FluidState WATER = new FluidState();

	private FluidState() {
	}

	public boolean isEmpty() {
		return this == EMPTY;
	}
}
