// Stand-in for FML's ModList (plain host stand-in; see README).
package net.neoforged.fml;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> mods = new TreeMap<>();

    private ModList(Collection<String> ids) { for (String id : ids) mods.put(id, new ModContainer(id)); }

    /** Stand-in hook (the loader): the run's mod list, one container per id. */
    public static ModList of(Collection<String> ids) { return instance = new ModList(ids); }

    public static ModList get() { return instance; }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }

    public List<ModContainer> getSortedMods() { return List.copyOf(mods.values()); }
}
