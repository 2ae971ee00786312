// Stand-in for Minecraft's EntityRenderDispatcher: plain; one renderer per entity type, submits entities to a collector.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context;
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    public EntityRenderDispatcher(ItemModelResolver itemModelResolver) {
        context = new EntityRendererProvider.Context(itemModelResolver);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(), type -> create(entity));
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(S state) {
        return (EntityRenderer<?, ? super S>) renderers.get(state.entityType);
    }

    /** Villagers and players get their own renderers; other living entities a model with textures/entity/<id>.png. */
    private EntityRenderer<?, ?> create(Entity entity) {
        if (entity instanceof Villager) return new VillagerRenderer(context);
        // Every player shares this one renderer, while the game keeps one per skin model, wide or
        // slim.
        if (entity instanceof Player) return new AvatarRenderer(context);
        if (entity instanceof LivingEntity) {
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            Identifier texture = Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + id.getPath() + ".png");
            return new LivingEntityRenderer<LivingEntity, LivingEntityRenderState, EntityModel<LivingEntityRenderState>>(context, new EntityModel<>(), texture) {
                @Override
                public LivingEntityRenderState createRenderState() { return new LivingEntityRenderState(); }
            };
        }
        return new EntityRenderer<Entity, EntityRenderState>(context) {
            @Override
            public EntityRenderState createRenderState() { return new EntityRenderState(); }
        };
    }

    /** Renders an entity in the world: extracts its state and submits it at its position. */
    public <T extends Entity> EntityRenderState submit(T entity, float partialTick, PoseStack poses, SubmitNodeCollector collector) {
        EntityRenderState state = getRenderer(entity).createRenderState(entity, partialTick);
        poses.pushPose();
        poses.translate(state.x, state.y, state.z);
        submit(state, poses, collector);
        poses.popPose();
        return state;
    }

    /** Submits an extracted state at the current pose (the GUI draws entities this way). */
    public <S extends EntityRenderState> void submit(S state, PoseStack poses, SubmitNodeCollector collector) {
        getRenderer(state).submit(state, poses, collector);
    }
}
