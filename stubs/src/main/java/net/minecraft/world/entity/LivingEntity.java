// Stand-in for Minecraft's LivingEntity: plain, only what the mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity implements ItemOwner {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<?> brain = new Brain<>();
    private float health = 20.0F;
    private Optional<BlockPos> sleepingPos = Optional.empty();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }

    public Brain<?> getBrain() { return brain; }
    public boolean isBaby() { return false; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    @Override public float getEyeHeight() { return super.getEyeHeight() * (isBaby() ? 0.5F : 1.0F); }

    public boolean isSleeping() { return sleepingPos.isPresent(); }
    public void startSleeping(BlockPos pos) { sleepingPos = Optional.of(pos); }
    public void stopSleeping() { sleepingPos = Optional.empty(); }

    /** Takes the damage from health; at zero health the entity dies. Returns whether it was hurt. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Damage comes off health exactly as given; Minecraft's version also checks
        // invulnerability and hurt cooldown and reduces damage by armor and effects.
        if (!isAlive() || damage <= 0.0F) return false;
        health = Math.max(0.0F, health - damage);
        if (health <= 0.0F) die(source);
        return true;
    }

    /** Marks the entity dead and removes it from the world. */
    public void die(DamageSource source) {
        if (isRemoved()) return;
        health = 0.0F;
        // Removed at once here; in Minecraft a dead entity stays for its death animation and is
        // removed about a second later.
        discard();
    }

    public boolean canBeSeenAsEnemy() { return isAlive() && !isSpectator(); }

    @Override public void tick() {
        super.tick();
        aiStep();
    }

    public void aiStep() { }
}
