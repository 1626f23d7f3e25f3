// Stand-in for Forge's RenderLivingEvent: posted when a living entity renders; Pre can be canceled.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderLivingEvent<T extends LivingEntity, M> extends Event {
    private final T entity;
    private final LivingEntityRenderer<T, M> renderer;

    protected RenderLivingEvent(T entity, LivingEntityRenderer<T, M> renderer) {
        this.entity = entity;
        this.renderer = renderer;
    }

    public T getEntity() {
        return entity;
    }

    public LivingEntityRenderer<T, M> getRenderer() {
        return renderer;
    }

    public static class Pre<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        /**
         * Unlike Forge's, this Pre takes no partial tick, pose stack, buffer source or packed
         * light.
         */
        public Pre(T entity, LivingEntityRenderer<T, M> renderer) {
            super(entity, renderer);
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }
}
