// Stand-in for Minecraft's ItemOwner: plain, only what the mod calls.
package net.minecraft.world.entity;

/** Something that holds or displays an item; living entities are item owners. */
public interface ItemOwner { }
