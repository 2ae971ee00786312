// Stand-in for Minecraft's MemoryModuleType: plain, only what the mod calls.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;

public final class MemoryModuleType<U> {
    public static final MemoryModuleType<GlobalPos> HOME = new MemoryModuleType<>();
    public static final MemoryModuleType<GlobalPos> MEETING_POINT = new MemoryModuleType<>();
}
