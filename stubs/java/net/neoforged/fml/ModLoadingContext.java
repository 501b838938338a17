// Stand-in for FML's ModLoadingContext (plain host stand-in; see README).
package net.neoforged.fml;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer activeContainer;

    public static ModLoadingContext get() { return INSTANCE; }

    /** The container of the mod being constructed, else (as FML) the "minecraft" container. */
    public ModContainer getActiveContainer() {
        return activeContainer != null ? activeContainer : ModList.get().getModContainerById("minecraft").orElse(null);
    }

    /** Stand-in hook (the loader): set while a mod is constructed, null afterwards. */
    public void setActiveContainer(ModContainer container) { activeContainer = container; }
}
