/* Stand-in for Forge: not Forge's code, only what this mod calls. See README. */
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();

    private ModList() {
    }

    public static void add(String modId) {
        LOADED.add(modId);
    }

    public static boolean isLoaded(String modId) {
        return LOADED.contains(modId);
    }
}
