package com.syravo.sable;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

/** Runs in the dedicated-server surefire execution, where multimine is present and no client entry is made. */
class DedicatedServerTest {
    @Test
    void multimineIsDetectedAndNoConfigScreenIsRegistered() {
        assertTrue(ModCompat.isMultiminePresent());
        assertTrue(ModList.get().getModContainerById(SyraVoSable.MODID).orElseThrow()
                .getCustomExtension(IConfigScreenFactory.class).isEmpty());
    }
}
