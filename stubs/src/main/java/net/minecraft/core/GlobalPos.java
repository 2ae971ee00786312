// Stand-in for Minecraft's GlobalPos: plain, only what the mod and the stand-in call.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
}
