// Stand-in for Minecraft's Biome, written from the mod's calls (not the host's code).
package net.minecraft.world.level.biome;

/**
 * Only a value behind a Holder; the holder carries the biome's key and tags.
 */
public class Biome {
}
