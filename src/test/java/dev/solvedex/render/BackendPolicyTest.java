/*
 * Checks how backend names become a GraphicsApi and which Decision BackendPolicy.evaluate picks
 * for each mix of API and its two boolean arguments, showing which check decides first.
 */
package dev.solvedex.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.solvedex.render.BackendPolicy.Decision;

import org.junit.jupiter.api.Test;

class BackendPolicyTest {
    @Test
    void backendNamesMapInAnyCase() {
        assertEquals(GraphicsApi.OPENGL, GraphicsApi.fromBackendName("opengl"));
        assertEquals(GraphicsApi.VULKAN, GraphicsApi.fromBackendName("VULKAN"));
        // Any name other than the two API names falls to UNKNOWN rather than failing.
        assertEquals(GraphicsApi.UNKNOWN, GraphicsApi.fromBackendName("unavailable"));
    }

    @Test
    void checksRunInOrder() {
        assertEquals(Decision.ALLOW_OPENGL_PIPELINE, BackendPolicy.evaluate(GraphicsApi.OPENGL, false, true));
        assertEquals(Decision.DISABLE_OPTIFINE_CONFLICT, BackendPolicy.evaluate(GraphicsApi.OPENGL, true, true));
        // The conflict flag decides even on Vulkan with the third argument false, so it is checked
        // before the API.
        assertEquals(Decision.DISABLE_OPTIFINE_CONFLICT, BackendPolicy.evaluate(GraphicsApi.VULKAN, true, false));
        assertEquals(Decision.DISABLE_VULKAN_UNSUPPORTED, BackendPolicy.evaluate(GraphicsApi.VULKAN, false, false));
        assertEquals(Decision.DISABLE_UNKNOWN_BACKEND, BackendPolicy.evaluate(GraphicsApi.UNKNOWN, false, false));
        // OpenGL passes only when the third argument is true; otherwise the result is
        // not-implemented.
        assertEquals(Decision.DISABLE_PIPELINE_NOT_IMPLEMENTED, BackendPolicy.evaluate(GraphicsApi.OPENGL, false, false));
    }
}
