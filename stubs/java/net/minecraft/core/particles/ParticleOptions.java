// Stand-in for Minecraft's ParticleOptions, written from the mod's calls (not the host's code).
package net.minecraft.core.particles;

/** What ServerLevel.sendParticles takes: a particle kind and its options. */
public interface ParticleOptions {
}
