// Stand-in for Minecraft's EntityAttachment: plain, only what the mod calls.
package net.minecraft.world.entity;

public enum EntityAttachment { NAME_TAG }
