/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;

public final class RenderTarget {
    public final int width;
    public final int height;
    private final GpuTexture colorTexture;
    private final GpuTexture depthTexture;

    public RenderTarget(GpuTexture colorTexture, GpuTexture depthTexture) {
        this.width = colorTexture.getWidth();
        this.height = colorTexture.getHeight();
        this.colorTexture = colorTexture;
        this.depthTexture = depthTexture;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }
}
