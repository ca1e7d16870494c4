/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    ATMOSPHERIC,
    NONE
}
