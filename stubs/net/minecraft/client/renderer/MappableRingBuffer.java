/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Supplier;

/** A few buffers of one size, used in turn so that a frame never writes the one the GPU still reads. */
public final class MappableRingBuffer implements AutoCloseable {
    private static final int BUFFER_COUNT = 3;

    private final GpuBuffer[] buffers = new GpuBuffer[BUFFER_COUNT];
    private int current;

    public MappableRingBuffer(Supplier<String> label, int size) {
        for (int index = 0; index < BUFFER_COUNT; index++) {
            int number = index;
            buffers[index] = RenderSystem.getDevice().createBuffer(() -> label.get() + " #" + number, size);
        }
    }

    public GpuBuffer currentBuffer() {
        return buffers[current];
    }

    public void rotate() {
        current = (current + 1) % BUFFER_COUNT;
    }

    @Override
    public void close() {
        for (GpuBuffer buffer : buffers) {
            buffer.close();
        }
    }
}
