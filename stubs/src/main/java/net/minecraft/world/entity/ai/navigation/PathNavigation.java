// Stand-in for Minecraft's PathNavigation: plain, only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Moves the mob straight toward its target, SPEED blocks per tick at speed modifier 1. */
public class PathNavigation {
    public static final double SPEED = 0.2;
    private final Mob mob;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * Always true here; Minecraft's returns false when no path is found.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }
    public void stop() { target = null; }
    public boolean isDone() { return target == null; }

    public void tick() {
        if (target == null) return;
        Vec3 from = mob.position();
        Vec3 delta = target.subtract(from);
        double distance = delta.length(), step = SPEED * speedModifier;
        if (distance > 0) mob.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        if (distance <= step) {
            mob.setPos(target.x, target.y, target.z);
            target = null;
        } else {
            // A straight line that ignores blocks, unlike Minecraft's path following.
            Vec3 next = from.add(delta.scale(step / distance));
            mob.setPos(next.x, next.y, next.z);
        }
    }
}
