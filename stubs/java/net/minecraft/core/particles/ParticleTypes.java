// Stand-in for Minecraft's ParticleTypes, written from the mod's calls (not the host's code).
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** The particle kinds the mod sends. */
public final class ParticleTypes {
    /** FLAME. */
    public static final SimpleParticleType f_123744_ = type("flame");
    /** POOF. */
    public static final SimpleParticleType f_123759_ = type("poof");
    /** SMOKE. */
    public static final SimpleParticleType f_123762_ = type("smoke");
    /** CRIT. */
    public static final SimpleParticleType f_123797_ = type("crit");
    /** DAMAGE_INDICATOR. */
    public static final SimpleParticleType f_123798_ = type("damage_indicator");

    private ParticleTypes() {
    }

    private static SimpleParticleType type(String name) {
        return new SimpleParticleType(new ResourceLocation(name));
    }
}
