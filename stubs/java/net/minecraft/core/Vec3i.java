// Stand-in for Minecraft's Vec3i, written from the mod's calls (not the host's code).
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** An immutable integer position; the superclass of BlockPos. */
public class Vec3i {
    private final int x;
    private final int y;
    private final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX. */
    public int m_123341_() {
        return x;
    }

    /** getY. */
    public int m_123342_() {
        return y;
    }

    /** getZ. */
    public int m_123343_() {
        return z;
    }

    /** above: one block up. */
    public Vec3i m_7494_() {
        return m_6630_(1);
    }

    /** above(n). */
    public Vec3i m_6630_(int n) {
        return m_7918_(0, n, 0);
    }

    /** below: one block down. */
    public Vec3i m_7495_() {
        return m_7918_(0, -1, 0);
    }

    /** offset by (dx, dy, dz). */
    public Vec3i m_7918_(int dx, int dy, int dz) {
        return new Vec3i(x + dx, y + dy, z + dz);
    }

    /** distSqr: squared Euclidean distance. */
    public double m_123331_(Vec3i other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distManhattan: |dx| + |dy| + |dz|. */
    public int m_123333_(Vec3i other) {
        return Math.abs(x - other.x) + Math.abs(y - other.y) + Math.abs(z - other.z);
    }

    /** toShortString: "x, y, z". */
    public String m_123344_() {
        return x + ", " + y + ", " + z;
    }

    /** getCenter: the block centre (x+0.5, y+0.5, z+0.5). */
    public Vec3 m_252807_() {
        return Vec3.m_82512_(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Vec3i other && x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
