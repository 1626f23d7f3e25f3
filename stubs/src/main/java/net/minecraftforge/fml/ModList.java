// Stand-in for Forge's ModList: the ids of the installed mods, set by the loader.
package net.minecraftforge.fml;

import java.util.Collection;
import java.util.Set;

public class ModList {
    private static ModList instance;
    private final Set<String> modIds;

    private ModList(Collection<String> modIds) {
        this.modIds = Set.copyOf(modIds);
    }

    public static ModList of(Collection<String> modIds) {
        instance = new ModList(modIds);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
