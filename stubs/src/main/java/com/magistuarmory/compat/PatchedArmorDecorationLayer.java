// Stand-in for Epic Knights' PatchedArmorDecorationLayer: the decoration layer drawn on an Epic
// Fight mesh.
package com.magistuarmory.compat;

import yesman.epicfight.api.client.model.Meshes;

public record PatchedArmorDecorationLayer(Meshes.Mesh mesh) {
}
