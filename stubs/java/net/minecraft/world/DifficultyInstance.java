// Stand-in for Minecraft's DifficultyInstance, written from the mod's calls (not the host's code).
package net.minecraft.world;

/**
 * Opaque here: the mod only hands it on to finalizeSpawn.
 */
public class DifficultyInstance {
}
