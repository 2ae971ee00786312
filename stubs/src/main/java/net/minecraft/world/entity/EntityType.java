// Stand-in for Minecraft's EntityType: plain, only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An entity kind: its factory (null for kinds that cannot be created this way), name and height. */
public final class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final String name;
    private final float height;

    public EntityType(EntityFactory<T> factory, String name, float height) {
        this.factory = factory;
        this.name = name;
        this.height = height;
    }

    public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }
    public float height() { return height; }
    public String getDescriptionId() { return "entity.minecraft." + name; }
    @Override public String toString() { return name; }
}
