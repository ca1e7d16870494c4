/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** There is no GPU here: the device makes plain objects and records the draws made with them. */
public final class GpuDevice {
    private final DeviceInfo deviceInfo;
    private final List<GpuBuffer> buffers = new ArrayList<>();
    private final List<GpuTexture> textures = new ArrayList<>();
    private final List<RenderPass.Draw> draws = new ArrayList<>();

    public GpuDevice(String backendName) {
        this.deviceInfo = new DeviceInfo(backendName);
    }

    public record DeviceInfo(String backendName) {
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public GpuBuffer createBuffer(Supplier<String> label, int size) {
        GpuBuffer buffer = new GpuBuffer(label.get(), size);
        buffers.add(buffer);
        return buffer;
    }

    public GpuTexture createTexture(String label, int width, int height) {
        GpuTexture texture = new GpuTexture(label, width, height);
        textures.add(texture);
        return texture;
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination) {
        if (source.isClosed() || destination.isClosed()
                || source.getWidth() != destination.getWidth() || source.getHeight() != destination.getHeight()) {
            throw new IllegalStateException("Cannot copy " + source.label() + " to " + destination.label());
        }
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTexture colorTarget) {
        return new RenderPass(label.get(), colorTarget, draws::add);
    }

    /** The draws recorded since the last call. */
    public List<RenderPass.Draw> takeDraws() {
        List<RenderPass.Draw> taken = List.copyOf(draws);
        draws.clear();
        return taken;
    }

    /** Labels of the buffers and textures that are not closed yet. */
    public List<String> openObjects() {
        List<String> open = new ArrayList<>();
        buffers.stream().filter(buffer -> !buffer.isClosed()).forEach(buffer -> open.add(buffer.label()));
        textures.stream().filter(texture -> !texture.isClosed()).forEach(texture -> open.add(texture.label()));
        return open;
    }
}
