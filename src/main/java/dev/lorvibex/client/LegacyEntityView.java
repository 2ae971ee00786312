/*
 * Captures a living entity's body, head and pitch rotations, interpolated at a partial tick, and
 * lets rendering code write them onto the entity temporarily. enter stores the view in a
 * per-thread slot and saves the entity's eight rotation fields. It returns a Scope whose close
 * restores those fields and the previously active view, so scopes nest when closed in reverse
 * order. While a view is active, color(Player) reports the backpack colour given to that view
 * through the BackpackState setter.
 */
package dev.lorvibex.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class LegacyEntityView implements BackpackState {
    /**
     * Holds the view for the innermost open scope on this thread, or nothing when no scope is
     * open.
     */
    private static final ThreadLocal<LegacyEntityView> ACTIVE = new ThreadLocal<>();
    public final LivingEntity entity;
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    private String color;
    private boolean overrideColor;

    private LegacyEntityView(final LivingEntity entity, final float partial) {
        this.entity = entity;
        this.bodyRot = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
        this.xRot = Mth.lerp(partial, entity.xRotO, entity.getXRot());
        // Head yaw is kept relative to the body, so body 90 and head 120 store yRot 30; rotLerp
        // interpolates along the shortest way around the angle wrap.
        this.yRot = Mth.rotLerp(partial, entity.yHeadRotO, entity.yHeadRot) - this.bodyRot;
    }

    public static LegacyEntityView capture(final LivingEntity entity, final float partial) {
        return new LegacyEntityView(entity, partial);
    }
    @Override
    public String lorvibex$backpack() {
        return this.color;
    }
    @Override
    public void lorvibex$backpack(final String value) {
        this.color = value;
        this.overrideColor = true;
    }
    public static String color(final Player entity) {
        final LegacyEntityView view = ACTIVE.get();
        // The entity is matched by reference, and the colour is reported only after the setter has
        // been called on this view.
        return view != null && view.entity == entity && view.overrideColor ? view.color : null;
    }
    // Applies the view's rotations to the entity; closing the scope restores the originals and the previous view.
    public static Scope enter(final LegacyEntityView view) {
        final LivingEntity entity = view.entity;
        final LegacyEntityView previous = ACTIVE.get();
        ACTIVE.set(view);
        // These are read before anything is overwritten so that close can put them back exactly.
        final float body = entity.yBodyRot, bodyOld = entity.yBodyRotO, head = entity.yHeadRot, headOld = entity.yHeadRotO, yaw = entity.getYRot(), yawOld = entity.yRotO, pitch = entity.getXRot(), pitchOld = entity.xRotO;
        // Current and previous values are set equal, so any later interpolation between them gives
        // the captured angle whatever partial tick is used.
        entity.yBodyRot = entity.yBodyRotO = view.bodyRot;
        // Turns the relative head yaw back into an absolute one: 90 + 30 = 120.
        entity.yHeadRot = entity.yHeadRotO = view.bodyRot + view.yRot;
        entity.setYRot(view.bodyRot);
        entity.yRotO = view.bodyRot;
        entity.setXRot(view.xRot);
        entity.xRotO = view.xRot;
        return () -> {
            entity.yBodyRot = body;
            entity.yBodyRotO = bodyOld;
            entity.yHeadRot = head;
            entity.yHeadRotO = headOld;
            entity.setYRot(yaw);
            entity.yRotO = yawOld;
            entity.setXRot(pitch);
            entity.xRotO = pitchOld;
            // The outermost scope clears the slot instead of leaving a stale entry on the thread.
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        };
    }

    /**
     * close is redeclared without a checked exception, so try-with-resources needs no catch.
     */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
