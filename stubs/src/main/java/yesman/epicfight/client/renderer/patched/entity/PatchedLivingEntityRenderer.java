// Stand-in for Epic Fight's PatchedLivingEntityRenderer: keeps its patched layers in a map keyed
// by the vanilla layer class they replace.
package yesman.epicfight.client.renderer.patched.entity;

import java.util.HashMap;
import java.util.Map;

public class PatchedLivingEntityRenderer {
    protected final Map<Class<?>, Object> patchedLayers = new HashMap<>();

    public void addPatchedLayerAlways(Class<?> originalLayerClass, Object layer) {
        patchedLayers.put(originalLayerClass, layer);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + patchedLayers.values();
    }
}
