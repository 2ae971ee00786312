// Stand-in for Minecraft's BlockPos: plain, only what the mod and the stand-in call.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
	public static final BlockPos ZERO = new BlockPos(0, 0, 0);
	/** Three ints [x, y, z]. */
	public static final Codec<BlockPos> CODEC = UUIDUtil.intArray(3, a -> new BlockPos(a[0], a[1], a[2]), p -> new int[] {p.getX(), p.getY(), p.getZ()});

	public BlockPos(int x, int y, int z) {
		super(x, y, z);
	}

	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	public static BlockPos containing(Vec3 v) {
		return containing(v.x, v.y, v.z);
	}

	public BlockPos offset(int dx, int dy, int dz) {
		return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
	}

	public BlockPos below() {
		return offset(0, -1, 0);
	}

	public BlockPos immutable() {
		return this;
	}
}
