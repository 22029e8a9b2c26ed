// Stand-in for Minecraft's HitResult, written from the mod's calls (not the host's code).
package net.minecraft.world.phys;

/** The result of a ray trace. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    /** getType. */
    public abstract Type m_6662_();

    /** getLocation: the hit point, or the trace's end point on a miss. */
    public Vec3 m_82450_() {
        return location;
    }

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
