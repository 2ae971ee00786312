// Stand-in for Minecraft's AgeableMob: plain, only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A negative age makes a baby. */
public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    @Override public boolean isBaby() { return age < 0; }
}
