// Stand-in for Forge's Dist, written from the mod's calls (not the host's code).
package net.minecraftforge.api.distmarker;

/**
 * The physical side the game runs on.
 */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;
}
