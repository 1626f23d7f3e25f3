// Stand-in for Epic Fight's RenderEngine: one patched renderer per entity type.
package yesman.epicfight.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;

public class RenderEngine {
    public final Map<Class<?>, PatchedLivingEntityRenderer> entityRendererCache = new HashMap<>();

    public PatchedLivingEntityRenderer getEntityRenderer(LivingEntity entity) {
        // Makes a renderer for any unseen entity class; Epic Fight returns only registered ones.
        return entityRendererCache.computeIfAbsent(entity.getClass(), type -> new PatchedLivingEntityRenderer());
    }
}
