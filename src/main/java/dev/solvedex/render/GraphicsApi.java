package dev.solvedex.render;

/** The graphics API behind the game's GPU device. */
public enum GraphicsApi {
    OPENGL,
    VULKAN,
    UNKNOWN;

    /** Maps the device's backend name in any case; any other name, "unavailable" included, is UNKNOWN. */
    public static GraphicsApi fromBackendName(String backendName) {
        if ("OpenGL".equalsIgnoreCase(backendName)) {
            return OPENGL;
        }
        if ("Vulkan".equalsIgnoreCase(backendName)) {
            return VULKAN;
        }
        return UNKNOWN;
    }
}
