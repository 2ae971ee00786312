// Stand-in for Minecraft's Mob: plain, only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl(this);
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isNoAi() { return noAi; }
    /** Mobs never despawn here, so there is nothing to mark. */
    public void setPersistenceRequired() { }

    @Override public InteractionResult interact(Player player, InteractionHand hand) { return mobInteract(player, hand); }
    public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** On the server, a mob with AI runs its server AI step each tick. */
    @Override public void aiStep() {
        super.aiStep();
        if (!noAi && level() instanceof ServerLevel) serverAiStep();
    }

    /** Navigation moves the mob, then its own AI step runs. */
    protected void serverAiStep() {
        navigation.tick();
        customServerAiStep((ServerLevel) level());
    }

    protected void customServerAiStep(ServerLevel level) { }
}
