// Stand-in for Minecraft's RandomSource: plain, only what the mod and the stand-in call.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
	int nextInt(int bound);

	static RandomSource create() {
		return new Random()::nextInt;
	}
}
