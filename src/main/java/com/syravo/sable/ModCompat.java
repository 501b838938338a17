/*
 * Detects, once and then from cache, whether any of several mod ids associated with MultiMine is
 * loaded. ensureInitialized uses double-checked locking, and isMultiminePresent calls it first, so
 * the answer is ready whichever method runs first.
 */
package com.syravo.sable;

import net.neoforged.fml.ModList;

/** Optional-mod detection. */
public final class ModCompat {

    private static final String[] MULTIMINE_MOD_IDS = {
        "multimine",
        "multimine_reforged",
        "mm_multimine",
        "MultiMine",
    };

    private static volatile boolean initialized;
    private static boolean multiminePresent;

    private ModCompat() {}

    public static void ensureInitialized() {
        if (initialized) {
            return;
        }
        synchronized (ModCompat.class) {
            if (initialized) {
                return;
            }
            ModList list = ModList.get();
            boolean mm = false;
            for (String id : MULTIMINE_MOD_IDS) {
                if (list.isLoaded(id)) {
                    mm = true;
                    break;
                }
            }
            multiminePresent = mm;
            // initialized is volatile and written after multiminePresent, so a thread that reads
            // it as true also sees the stored result.
            initialized = true;
        }
    }

    public static boolean isMultiminePresent() {
        ensureInitialized();
        return multiminePresent;
    }
}
