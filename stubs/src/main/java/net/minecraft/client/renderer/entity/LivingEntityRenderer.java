// Stand-in for Minecraft's LivingEntityRenderer: keeps its render layers in a list.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity, M> {
    protected final List<RenderLayer> layers = new ArrayList<>();

    public final void addLayer(RenderLayer layer) {
        layers.add(layer);
    }

    /**
     * Unlike Minecraft's renderer, this stub's toString lists its layers.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + layers;
    }
}
