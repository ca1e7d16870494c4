package dev.solvedex.render;

/** Decides whether the shader pipeline may run on this backend. */
public final class BackendPolicy {
    public enum Decision {
        ALLOW_OPENGL_PIPELINE,
        DISABLE_OPTIFINE_CONFLICT,
        DISABLE_VULKAN_UNSUPPORTED,
        DISABLE_UNKNOWN_BACKEND,
        DISABLE_PIPELINE_NOT_IMPLEMENTED
    }

    private BackendPolicy() {
    }

    /** A conflicting mod is checked first, then the API, then whether the pipeline is available. */
    public static Decision evaluate(GraphicsApi api, boolean optiFinePresent, boolean pipelineAvailable) {
        if (optiFinePresent) {
            return Decision.DISABLE_OPTIFINE_CONFLICT;
        }
        return switch (api) {
            case VULKAN -> Decision.DISABLE_VULKAN_UNSUPPORTED;
            case UNKNOWN -> Decision.DISABLE_UNKNOWN_BACKEND;
            case OPENGL -> pipelineAvailable
                    ? Decision.ALLOW_OPENGL_PIPELINE
                    : Decision.DISABLE_PIPELINE_NOT_IMPLEMENTED;
        };
    }
}
