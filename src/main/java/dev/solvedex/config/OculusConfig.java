package dev.solvedex.config;

/**
 * The player's shader settings. selectedPack is a pack id as ShaderPackRepository gives it, "" for
 * none.
 */
public record OculusConfig(boolean shadersEnabled, String selectedPack) {
    public static final OculusConfig DEFAULT = new OculusConfig(false, "");

    public OculusConfig withShadersEnabled(boolean enabled) {
        return new OculusConfig(enabled, selectedPack);
    }

    public OculusConfig withSelectedPack(String packId) {
        return new OculusConfig(shadersEnabled, packId);
    }
}
