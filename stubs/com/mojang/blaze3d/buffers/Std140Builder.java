/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** Writes values into a buffer at their std140 offsets, as Std140SizeCalculator counts them. */
public final class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    public Std140Builder putFloat(float value) {
        align(4).putFloat(value);
        return this;
    }

    public Std140Builder putInt(int value) {
        align(4).putInt(value);
        return this;
    }

    public Std140Builder putVec3(float x, float y, float z) {
        align(16).putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    public Std140Builder putIVec3(int x, int y, int z) {
        align(16).putInt(x).putInt(y).putInt(z);
        return this;
    }

    private ByteBuffer align(int alignment) {
        return buffer.position(Std140SizeCalculator.alignUp(buffer.position(), alignment));
    }
}
