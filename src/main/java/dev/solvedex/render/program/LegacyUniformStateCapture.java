/*
 * Keeps the fog RGB from the latest Forge fog event for a later shader pass; captureFog must run
 * first, or requireFogColor throws.
 */
package dev.solvedex.render.program;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraftforge.client.event.ViewportEvent;

import org.joml.Vector4f;

public final class LegacyUniformStateCapture {
    private float fogRed;
    private float fogGreen;
    private float fogBlue;
    /**
     * Set only by captureFog and never cleared, so later passes reuse the last captured color.
     */
    private boolean hasFogColor;

    public void captureFog(ViewportEvent.RenderFog event) {
        // The fields are unsynchronized, so writes stay on the render thread.
        RenderSystem.assertOnRenderThread();
        final Vector4f color = event.getColor();
        // Only RGB is kept; the alpha component is dropped.
        this.fogRed = color.x;
        this.fogGreen = color.y;
        this.fogBlue = color.z;
        this.hasFogColor = true;
    }

    public void requireFogColor() {
        if (!this.hasFogColor)
            throw new IllegalStateException(
                    "Forge did not provide the current world fog color before the shader pass");
    }

    public float fogRed() {
        return this.fogRed;
    }

    public float fogGreen() {
        return this.fogGreen;
    }

    public float fogBlue() {
        return this.fogBlue;
    }
}
