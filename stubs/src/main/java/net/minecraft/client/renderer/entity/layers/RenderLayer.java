// Stand-in for Minecraft's RenderLayer: something a renderer draws over an entity.
package net.minecraft.client.renderer.entity.layers;

public abstract class RenderLayer {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
