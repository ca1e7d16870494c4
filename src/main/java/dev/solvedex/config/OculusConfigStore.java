/*
 * Stores OculusConfig as a UTF-8 properties file under two keys, and reads it back. A missing file
 * loads as DEFAULT, and a missing key loads as false or "". Save creates the parent folders, then
 * overwrites the whole file.
 */
package dev.solvedex.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Keeps OculusConfig in a plain properties file. */
public final class OculusConfigStore {
    /**
     * These key names must match what the file holds; the test helper writes "shadersEnabled=" and
     * "selectedPack=" lines directly.
     */
    private static final String SHADERS_ENABLED = "shadersEnabled";
    private static final String SELECTED_PACK = "selectedPack";

    private final Path path;

    public OculusConfigStore(Path path) {
        this.path = path;
    }

    public Path path() {
        return path;
    }

    /** The stored settings, or DEFAULT while the file does not exist yet. */
    public OculusConfig load() throws IOException {
        // Only a missing file falls back to DEFAULT; a file that exists but cannot be read still
        // throws IOException.
        if (!Files.exists(path)) {
            return OculusConfig.DEFAULT;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        // Boolean.parseBoolean is true only for "true" in any case, so a value such as "yes" or
        // "1" loads as false.
        return new OculusConfig(
                Boolean.parseBoolean(properties.getProperty(SHADERS_ENABLED, "false")),
                properties.getProperty(SELECTED_PACK, "")
        );
    }

    public void save(OculusConfig config) throws IOException {
        // Made absolute first so that a bare file name such as "oculus.properties" still has a
        // parent folder to create.
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Properties properties = new Properties();
        properties.setProperty(SHADERS_ENABLED, Boolean.toString(config.shadersEnabled()));
        properties.setProperty(SELECTED_PACK, config.selectedPack());
        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            properties.store(writer, "SolveDex shader settings");
        }
    }
}
