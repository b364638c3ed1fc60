// Stand-in for FML's net.neoforged.fml.ModList: the mods that the loader loaded.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    /**
     * Nothing fills this list, so the stub always has no mods, unlike FML's list of loaded mods.
     */
    private final List<ModContainer> mods = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    public int size() {
        return mods.size();
    }

    public List<ModContainer> getSortedMods() {
        return mods;
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst();
    }
}
