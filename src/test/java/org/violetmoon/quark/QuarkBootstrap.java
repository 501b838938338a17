// Stand-in for a Quark class (test only; see README): a caller from Quark's package, for the loader-context mixin.
package org.violetmoon.quark;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;

/** A Quark class reading the loader context, as Quark does early in its start-up. */
public final class QuarkBootstrap {
    private QuarkBootstrap() {
    }

    public static ModContainer activeContainer() {
        return ModLoadingContext.get().getActiveContainer();
    }
}
