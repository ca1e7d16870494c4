/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A buffer in plain memory, in the byte order a GPU reads. */
public final class GpuBuffer implements AutoCloseable {
    private final String label;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int size) {
        this.label = label;
        this.data = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public String label() {
        return label;
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        if (closed) {
            throw new IllegalStateException("Buffer " + label + " is closed");
        }
        ByteBuffer view = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        return new GpuBufferSlice.MappedView() {
            @Override
            public ByteBuffer data() {
                return view;
            }

            @Override
            public void close() {
            }
        };
    }

    /** A read-only copy of the contents. */
    public ByteBuffer snapshot() {
        ByteBuffer copy = ByteBuffer.allocate(data.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        copy.put(data.duplicate().clear()).flip();
        return copy.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
