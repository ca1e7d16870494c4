/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The en_us translations of the loaded mods. */
public final class Language {
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();

    private Language() {
    }

    /** Reads assets/NAMESPACE/lang/en_us.json from the class path, if it is there. */
    public static void load(String namespace) {
        String resource = "/assets/" + namespace + "/lang/en_us.json";
        try (InputStream input = Language.class.getResourceAsStream(resource)) {
            if (input != null) {
                Map<String, String> entries = new Gson().fromJson(
                        new InputStreamReader(input, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() { }.getType());
                TRANSLATIONS.putAll(entries);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The translation, or the key itself when there is none. */
    public static String getOrDefault(String key) {
        return TRANSLATIONS.getOrDefault(key, key);
    }
}
