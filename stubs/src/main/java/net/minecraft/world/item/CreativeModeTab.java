// Stand-in for Minecraft's CreativeModeTab: plain, only what the mod calls.
package net.minecraft.world.item;

public final class CreativeModeTab { }
