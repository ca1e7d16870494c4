/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    /** Profiling is off in the stand-in. */
    ProfilerFiller INACTIVE = new ProfilerFiller() {
        @Override
        public void push(String name) {
        }

        @Override
        public void pop() {
        }
    };

    void push(String name);

    void pop();
}
