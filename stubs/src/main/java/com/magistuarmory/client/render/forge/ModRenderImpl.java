// Stand-in for Epic Knights' ModRenderImpl: adds the armor-decoration layer to humanoid renderers.
package com.magistuarmory.client.render.forge;

import com.magistuarmory.client.render.entity.layer.ArmorDecorationLayer;
import com.magistuarmory.item.ModItems;

import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraftforge.client.event.EntityRenderersEvent;

public final class ModRenderImpl {
    private ModRenderImpl() {
    }

    public static void addLayers(ModItems items, EntityRenderersEvent.AddLayers event) {
        for (Class<?> type : event.getEntityTypes()) {
            if (event.getRenderer(type) instanceof HumanoidMobRenderer<?, ?> renderer) {
                renderer.addLayer(new ArmorDecorationLayer());
            }
        }
    }
}
