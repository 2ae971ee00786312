// Stand-in for Minecraft's CommandBuildContext: plain, only what the mod calls.
package net.minecraft.commands;

public final class CommandBuildContext {
}
