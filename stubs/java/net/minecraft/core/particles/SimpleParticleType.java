// Stand-in for Minecraft's SimpleParticleType, written from the mod's calls (not the host's code).
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** A particle kind with no options, named by its id. */
public class SimpleParticleType implements ParticleOptions {
    private final ResourceLocation id;

    public SimpleParticleType(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
