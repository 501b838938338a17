/*
 * Intercepts every getActiveContainer() call at its head, and only when no container is active and
 * the current call stack passes through either of two package prefixes does it answer with a
 * fallback container. The fallback is picked first from a fixed list of mod ids, then from the
 * sorted mod list. In every other case the original method runs unchanged.
 */
package com.syravo.sable.mixin;

import java.util.List;
import java.util.Optional;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Quark / Zeta can read {@link ModLoadingContext#getActiveContainer()} while no container is active.
 *
 * <p>When the active container is unset <b>and</b> the call originates from {@code org.violetmoon.quark} /
 * {@code org.violetmoon.zeta}, fall back to the first present preferred mod id, or else to the first
 * sorted mod.</p>
 */
@Mixin(ModLoadingContext.class)
public abstract class ModLoadingContextCompatMixin {

    @Shadow
    private ModContainer activeContainer;

    /**
     * The ids are checked in array order, so the first one ModList knows wins; for example, with
     * "neoforge" and "quark" loaded but no "minecraft", the neoforge container is returned.
     */
    private static final String[] PREFERRED_MOD_IDS = new String[]{
            "minecraft",
            "neoforge",
            "forge",
            "zeta",
            "quark"
    };

    /**
     * Captures the whole current stack trace on each call and matches by substring, so any class
     * whose name contains either prefix, including nested or lambda classes, counts.
     */
    private static boolean draggeds_treechopper$isQuarkZetaEarlyBootstrap() {
        for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
            String cn = el.getClassName();
            if (cn.contains("org.violetmoon.quark") || cn.contains("org.violetmoon.zeta")) {
                return true;
            }
        }
        return false;
    }

    @Inject(method = "getActiveContainer", at = @At("HEAD"), cancellable = true)
    private void draggeds_treechopper$fallbackDuringEarlyBootstrap(CallbackInfoReturnable<ModContainer> cir) {
        // A real active container always wins; the fallback never replaces one.
        if (this.activeContainer != null) {
            return;
        }
        if (!draggeds_treechopper$isQuarkZetaEarlyBootstrap()) {
            return;
        }
        ModList list = ModList.get();
        for (String id : PREFERRED_MOD_IDS) {
            Optional<? extends ModContainer> opt = list.getModContainerById(id);
            if (opt.isPresent()) {
                cir.setReturnValue(opt.get());
                cir.cancel();
                return;
            }
        }
        // Reached only when no preferred id is loaded; if the sorted list is empty too, no return
        // value is set and the original method runs.
        var sorted = list.getSortedMods();
        if (!sorted.isEmpty()) {
            cir.setReturnValue(sorted.getFirst());
            cir.cancel();
        }
    }
}
