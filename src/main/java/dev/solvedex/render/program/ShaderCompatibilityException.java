package dev.solvedex.render.program;

/** A pack shader that the adapters cannot turn into GLSL 330 core; the message says why. */
public final class ShaderCompatibilityException extends Exception {
    private static final long serialVersionUID = 1L;

    public ShaderCompatibilityException(String message) {
        super(message);
    }
}
