// Stand-in for Minecraft's EntityRenderState: plain, only what the mod and the stand-in renderers use.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x, y, z;
    public boolean isInvisible;
    public double distanceToCameraSq;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
    /** No shadows are cast in the stand-in, so this stays empty unless a caller fills it. */
    public final List<Object> shadowPieces = new ArrayList<>();
    public Component nameTag;
    public Vec3 nameTagAttachment;
}
