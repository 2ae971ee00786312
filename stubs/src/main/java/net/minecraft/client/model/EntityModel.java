// Stand-in for Minecraft's EntityModel: plain; a model is submitted whole and recorded, it has no parts.
package net.minecraft.client.model;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class EntityModel<S extends EntityRenderState> {
}
