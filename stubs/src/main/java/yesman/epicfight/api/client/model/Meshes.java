// Stand-in for Epic Fight's Meshes: the models patched layers are drawn on.
package yesman.epicfight.api.client.model;

public final class Meshes {
    public static final Mesh BIPED = new Mesh("biped");

    private Meshes() {
    }

    public record Mesh(String name) {
    }
}
