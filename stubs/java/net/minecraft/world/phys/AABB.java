// Stand-in for Minecraft's AABB, written from the mod's calls (not the host's code).
package net.minecraft.world.phys;

import java.util.Optional;

/** An immutable axis-aligned box. The constructors sort each min/max pair. */
public class AABB {
    private static final double EPSILON = 1.0E-7D;

    /** minX. */
    public final double f_82288_;
    /** minY. */
    public final double f_82289_;
    /** minZ. */
    public final double f_82290_;
    /** maxX. */
    public final double f_82291_;
    /** maxY. */
    public final double f_82292_;
    /** maxZ. */
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
    }

    /** getYsize. */
    public double m_82376_() {
        return f_82292_ - f_82289_;
    }

    /** getCenter. */
    public Vec3 m_82399_() {
        return new Vec3((f_82288_ + f_82291_) / 2.0D, (f_82289_ + f_82292_) / 2.0D, (f_82290_ + f_82293_) / 2.0D);
    }

    /** inflate: grows by x/y/z on both sides of each axis. */
    public AABB m_82377_(double x, double y, double z) {
        return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    /** inflate on every side. */
    public AABB m_82400_(double value) {
        return m_82377_(value, value, value);
    }

    /** deflate: shrinks by the value on every side, as the host does. */
    public AABB m_82406_(double value) {
        return m_82400_(-value);
    }

    /** move: translates the box. */
    public AABB m_82386_(double dx, double dy, double dz) {
        return new AABB(f_82288_ + dx, f_82289_ + dy, f_82290_ + dz, f_82291_ + dx, f_82292_ + dy, f_82293_ + dz);
    }

    /** expandTowards: stretches the min side for negative, the max side for positive components. */
    public AABB m_82369_(Vec3 v) {
        double minX = f_82288_;
        double minY = f_82289_;
        double minZ = f_82290_;
        double maxX = f_82291_;
        double maxY = f_82292_;
        double maxZ = f_82293_;
        if (v.f_82479_ < 0.0D) {
            minX += v.f_82479_;
        } else {
            maxX += v.f_82479_;
        }
        if (v.f_82480_ < 0.0D) {
            minY += v.f_82480_;
        } else {
            maxY += v.f_82480_;
        }
        if (v.f_82481_ < 0.0D) {
            minZ += v.f_82481_;
        } else {
            maxZ += v.f_82481_;
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** True if the boxes overlap with positive volume (touching faces do not count). */
    public boolean intersects(AABB other) {
        return f_82288_ < other.f_82291_ && f_82291_ > other.f_82288_
                && f_82289_ < other.f_82292_ && f_82292_ > other.f_82289_
                && f_82290_ < other.f_82293_ && f_82293_ > other.f_82290_;
    }

    /** True if the point is inside (min inclusive, max exclusive). */
    public boolean contains(Vec3 p) {
        return p.f_82479_ >= f_82288_ && p.f_82479_ < f_82291_
                && p.f_82480_ >= f_82289_ && p.f_82480_ < f_82292_
                && p.f_82481_ >= f_82290_ && p.f_82481_ < f_82293_;
    }

    /**
     * clip: the point where the segment from -> to first enters the box through one of its faces, or
     * empty. A segment that starts inside the box enters through no face, so it gives empty.
     */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        double best = Double.POSITIVE_INFINITY;
        best = face(best, dx, from.f_82479_, dx > 0 ? f_82288_ : f_82291_,
                from.f_82480_, dy, f_82289_, f_82292_, from.f_82481_, dz, f_82290_, f_82293_);
        best = face(best, dy, from.f_82480_, dy > 0 ? f_82289_ : f_82292_,
                from.f_82479_, dx, f_82288_, f_82291_, from.f_82481_, dz, f_82290_, f_82293_);
        best = face(best, dz, from.f_82481_, dz > 0 ? f_82290_ : f_82293_,
                from.f_82479_, dx, f_82288_, f_82291_, from.f_82480_, dy, f_82289_, f_82292_);
        if (best == Double.POSITIVE_INFINITY) {
            return Optional.empty();
        }
        return Optional.of(new Vec3(from.f_82479_ + dx * best, from.f_82480_ + dy * best, from.f_82481_ + dz * best));
    }

    /** Tests the entry face at plane on one axis; returns the smaller of best and its segment fraction. */
    private static double face(double best, double d, double start, double plane, double a, double da,
            double minA, double maxA, double b, double db, double minB, double maxB) {
        if (Math.abs(d) <= EPSILON) {
            return best;
        }
        double t = (plane - start) / d;
        if (t < 0.0D || t > 1.0D || t >= best) {
            return best;
        }
        double pa = a + da * t;
        double pb = b + db * t;
        if (pa < minA - EPSILON || pa > maxA + EPSILON || pb < minB - EPSILON || pb > maxB + EPSILON) {
            return best;
        }
        return t;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AABB b && Double.compare(f_82288_, b.f_82288_) == 0
                && Double.compare(f_82289_, b.f_82289_) == 0 && Double.compare(f_82290_, b.f_82290_) == 0
                && Double.compare(f_82291_, b.f_82291_) == 0 && Double.compare(f_82292_, b.f_82292_) == 0
                && Double.compare(f_82293_, b.f_82293_) == 0;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(f_82288_);
        h = 31 * h + Double.hashCode(f_82289_);
        h = 31 * h + Double.hashCode(f_82290_);
        h = 31 * h + Double.hashCode(f_82291_);
        h = 31 * h + Double.hashCode(f_82292_);
        return 31 * h + Double.hashCode(f_82293_);
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> ["
                + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
