// Stand-in for Epic Knights' ArmorDecorationLayer: draws armor decorations on a humanoid.
package com.magistuarmory.client.render.entity.layer;

import net.minecraft.client.renderer.entity.layers.RenderLayer;

public class ArmorDecorationLayer extends RenderLayer {
}
