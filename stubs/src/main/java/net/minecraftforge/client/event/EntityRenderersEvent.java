// Stand-in for Forge's EntityRenderersEvent: AddLayers hands out the living-entity renderers
// (keyed here by entity class) so mods can add render layers to them.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<Class<?>, ? extends LivingEntityRenderer<?, ?>> renderers;

        public AddLayers(Map<Class<?>, ? extends LivingEntityRenderer<?, ?>> renderers) {
            this.renderers = renderers;
        }

        public Set<Class<?>> getEntityTypes() {
            return renderers.keySet();
        }

        public LivingEntityRenderer<?, ?> getRenderer(Class<?> entityType) {
            return renderers.get(entityType);
        }
    }
}
