// Stand-in for Minecraft's EntityAttachments: plain, only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** The name tag sits half a block above the entity's height. */
public record EntityAttachments(float height) {
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        return index == 0 ? new Vec3(0, height + 0.5, 0) : null;
    }
}
