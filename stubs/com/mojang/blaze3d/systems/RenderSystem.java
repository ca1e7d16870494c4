/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static volatile Thread renderThread;
    private static volatile GpuDevice device;

    private RenderSystem() {
    }

    /** Called by the host: the calling thread becomes the render thread, with this device. */
    public static void initRenderer(GpuDevice gpuDevice) {
        renderThread = Thread.currentThread();
        device = gpuDevice;
    }

    public static void assertOnRenderThread() {
        if (Thread.currentThread() != renderThread) {
            throw new IllegalStateException("Rendersystem called from wrong thread " + Thread.currentThread().getName());
        }
    }

    public static GpuDevice tryGetDevice() {
        return device;
    }

    public static GpuDevice getDevice() {
        if (device == null) {
            throw new IllegalStateException("No GPU device has been initialized");
        }
        return device;
    }
}
