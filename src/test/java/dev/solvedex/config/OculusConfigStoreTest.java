/*
 * Checks that a store whose file and config directory do not exist yet loads the defaults, and
 * that a saved config, including a pack name with a space, loads back equal.
 */
package dev.solvedex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OculusConfigStoreTest {
    @Test
    void missingFileIsDefaultAndSavedSettingsReadBack(@TempDir Path dir) throws Exception {
        OculusConfigStore store = new OculusConfigStore(dir.resolve("config/oculus.properties"));
        assertEquals(OculusConfig.DEFAULT, store.load());

        // The space in the name checks that the value is written and read back whole.
        OculusConfig settings = OculusConfig.DEFAULT.withSelectedPack("My Pack.zip").withShadersEnabled(true);
        store.save(settings);
        assertEquals(settings, store.load());
    }
}
