/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package com.mojang.blaze3d.buffers;

/** Sizes a uniform block by the std140 rules: scalars align to 4, vec3 and ivec3 to 16 and take 12. */
public final class Std140SizeCalculator {
    private int size;

    public Std140SizeCalculator putFloat() {
        return add(4, 4);
    }

    public Std140SizeCalculator putInt() {
        return add(4, 4);
    }

    public Std140SizeCalculator putVec3() {
        return add(16, 12);
    }

    public Std140SizeCalculator putIVec3() {
        return add(16, 12);
    }

    public Std140SizeCalculator align(int alignment) {
        size = alignUp(size, alignment);
        return this;
    }

    public int get() {
        return size;
    }

    private Std140SizeCalculator add(int alignment, int bytes) {
        size = alignUp(size, alignment) + bytes;
        return this;
    }

    static int alignUp(int offset, int alignment) {
        return (offset + alignment - 1) / alignment * alignment;
    }
}
