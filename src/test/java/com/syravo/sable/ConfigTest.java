/*
 * Checks the JSON5 config in three ways. A first start with no file writes every option key with
 * the model's defaults. Values written to the file reach both the holder's getters and the
 * TreePhysicsConfig flags after a reload. Setters save in-range values and keep the old value when
 * given an out-of-range one. SableConfigHolder.INSTANCE is shared by every test, so
 * restoreDefaults runs after each one: it deletes the file and copies freshly loaded defaults back
 * onto that live instance.
 */
package com.syravo.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravo.sable.config.SableConfig;
import com.syravo.sable.config.SableConfigHolder;
import com.syravo.sable.config.SableConfigModel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigTest {
    /**
     * Resolved against the working directory of the test run, so each test reads and writes the
     * same file the mod uses.
     */
    private static final Path FILE = Path.of("config", "draggeds_treechopper.json5");

    @AfterEach
    void restoreDefaults() throws Exception {
        // With the file gone, createAndLoad starts from defaults, so `defaults` is never tainted
        // by values a test wrote.
        Files.deleteIfExists(FILE);
        SableConfig defaults = SableConfig.createAndLoad();
        SableConfig live = SableConfigHolder.INSTANCE;
        // Only these four options are put back, because they are the ones this class changes on
        // the live instance.
        live.dragEnabled(defaults.dragEnabled());
        live.chopBaseMode(defaults.chopBaseMode());
        live.maxTreeSize(defaults.maxTreeSize());
        live.fallFeel.toppleStrength(defaults.fallFeel.toppleStrength());
    }

    @Test
    void firstStartWritesEveryOptionAtItsDefault() throws Exception {
        Files.deleteIfExists(FILE);
        SableConfig config = SableConfig.createAndLoad();
        String text = Files.readString(FILE);
        SableConfigModel model = new SableConfigModel();
        for (String key : new String[] {"enabled", "onlyFellNaturalTrees", "onlyFellOnPlayerBreak",
                "separateTouchingTreeSpecies", "maxTreeSize", "wholeTreeHarvestOnBreak", "dragEnabled", "dragSlowsPlayer",
                "chopBaseMode", "keepCanopyAttached", "useImmersiveWeatheringLeafPiles", "fallFeel", "toppleTowardPlayer",
                "toppleStrength", "naturalDissolveEnabled", "debug", "debugLogging"}) {
            // Matching the quoted key also catches options nested in a group, such as
            // toppleStrength under fallFeel.
            assertTrue(text.contains("\"" + key + "\""), key);
        }
        // A fresh SableConfigModel holds the defaults, so each loaded value is compared against
        // it.
        assertEquals(model.maxTreeSize, config.maxTreeSize());
        assertEquals(model.chopBaseMode, config.chopBaseMode());
        assertEquals(model.wholeTreeHarvestOnBreak, config.wholeTreeHarvestOnBreak());
        assertEquals(model.fallFeel.toppleStrength, config.fallFeel.toppleStrength());
        assertEquals(model.debug.debugLogging, config.debug.debugLogging());
    }

    @Test
    void storedValuesReachTheGettersAndTheFlags() throws Exception {
        Files.createDirectories(FILE.getParent());
        // Both out-of-range values are in the file on purpose: maxTreeSize 1000000 reads back as
        // 196608, and toppleStrength 2.0 shows up as a guaranteed topple speed of 1.0, which is
        // 0.5 × 2.0.
        Files.writeString(FILE, "{ dragEnabled: false, chopBaseMode: \"LOWEST_ANY\", maxTreeSize: 1000000,"
                + " fallFeel: { toppleStrength: 2.0 } }");
        SableConfigHolder.INSTANCE.load();

        assertFalse(SableConfigHolder.INSTANCE.dragEnabled());
        assertFalse(TreePhysicsConfig.TREE_DRAG_ENABLED.get());
        assertEquals(SableConfigModel.ChopBaseMode.LOWEST_ANY, TreePhysicsConfig.chopBaseMode());
        assertEquals(1.0, TreePhysicsConfig.BREAK_KICK_GUARANTEED_TOPPLE_SPEED.get(), 1e-9);
        assertEquals(196608, SableConfigHolder.INSTANCE.maxTreeSize());
    }

    @Test
    void settersSaveAndLeaveTheValueWhenOutOfRange() throws Exception {
        SableConfig config = SableConfigHolder.INSTANCE;
        config.maxTreeSize(8192);
        assertEquals(8192, config.maxTreeSize());
        // Loading a second instance from disk proves the setter saved the file, not just the
        // field.
        assertEquals(8192, SableConfig.createAndLoad().maxTreeSize());

        // Both values are out of range, so the setters keep what was there before: 8192 for
        // maxTreeSize, and 1.0 restored by restoreDefaults for toppleStrength.
        config.maxTreeSize(100);
        config.fallFeel.toppleStrength(9.0);
        assertEquals(8192, config.maxTreeSize());
        assertEquals(1.0, config.fallFeel.toppleStrength(), 1e-9);
    }

    @Test
    void multimineIsAbsentFromThisRun() {
        // In this run multimine is not loaded, so the detection must report it as absent.
        assertFalse(ModCompat.isMultiminePresent());
    }
}
