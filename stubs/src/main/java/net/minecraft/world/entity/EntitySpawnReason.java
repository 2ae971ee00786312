// Stand-in for Minecraft's EntitySpawnReason: plain, only what the mod calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, COMMAND, LOAD }
