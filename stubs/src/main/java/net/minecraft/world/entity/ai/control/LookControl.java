// Stand-in for Minecraft's LookControl: plain, only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns the mob to face what it is told to look at. */
public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float yMax, float xMax) {
        double dx = entity.getX() - mob.getX(), dz = entity.getZ() - mob.getZ();
        if (dx != 0 || dz != 0) mob.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }
}
