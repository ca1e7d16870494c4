/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.server.packs.resources;

/** The game's resources; this mod reads none of them. */
public interface ResourceManager {
}
