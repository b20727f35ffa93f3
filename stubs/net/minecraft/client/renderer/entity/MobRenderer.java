// Stand-in for Minecraft's net.minecraft.client.renderer.entity.MobRenderer, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Mob;

public abstract class MobRenderer<T extends Mob, M extends EntityModel<T>> extends LivingEntityRenderer<T, M> {
    protected MobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    /** A mob's name shows when it always does, or when it is custom-named and under the crosshair. */
    @Override
    protected boolean shouldShowName(T entity) {
        return super.shouldShowName(entity) && (entity.shouldShowName()
                || entity.hasCustomName() && entity == entityRenderDispatcher.crosshairPickEntity);
    }
}
