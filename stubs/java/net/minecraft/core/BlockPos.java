// Stand-in for Minecraft's BlockPos, written from the mod's calls (not the host's code).
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** An immutable block position. */
public class BlockPos extends Vec3i {
    /** ZERO. */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    /** containing: the block containing the point (floored). */
    public static BlockPos m_274446_(Position p) {
        return m_274561_(p.x(), p.y(), p.z());
    }

    /** containing: the block containing (x, y, z) (floored). */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    @Override
    public BlockPos m_7494_() {
        return m_6630_(1);
    }

    @Override
    public BlockPos m_6630_(int n) {
        return m_7918_(0, n, 0);
    }

    @Override
    public BlockPos m_7495_() {
        return m_7918_(0, -1, 0);
    }

    @Override
    public BlockPos m_7918_(int dx, int dy, int dz) {
        if (dx == 0 && dy == 0 && dz == 0) {
            return this;
        }
        return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    /** north: z-1. */
    public BlockPos m_122012_() {
        return m_7918_(0, 0, -1);
    }

    /** south: z+1. */
    public BlockPos m_122019_() {
        return m_7918_(0, 0, 1);
    }

    /** west: x-1. */
    public BlockPos m_122024_() {
        return m_7918_(-1, 0, 0);
    }

    /** east: x+1. */
    public BlockPos m_122029_() {
        return m_7918_(1, 0, 0);
    }

    /** immutable: a plain BlockPos is already immutable. */
    public BlockPos m_7949_() {
        return this;
    }

    /** betweenClosed: every position in the inclusive box spanned by two corners. */
    public static Iterable<BlockPos> m_121940_(BlockPos from, BlockPos to) {
        return m_121976_(Math.min(from.m_123341_(), to.m_123341_()), Math.min(from.m_123342_(), to.m_123342_()),
                Math.min(from.m_123343_(), to.m_123343_()), Math.max(from.m_123341_(), to.m_123341_()),
                Math.max(from.m_123342_(), to.m_123342_()), Math.max(from.m_123343_(), to.m_123343_()));
    }

    /**
     * betweenClosed: every position with minX..maxX, minY..maxY, minZ..maxZ (all inclusive), x varying
     * fastest, then y, then z. Each step yields a fresh BlockPos.
     */
    public static Iterable<BlockPos> m_121976_(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        long sizeX = (long) maxX - minX + 1;
        long sizeY = (long) maxY - minY + 1;
        long sizeZ = (long) maxZ - minZ + 1;
        long total = sizeX <= 0 || sizeY <= 0 || sizeZ <= 0 ? 0 : sizeX * sizeY * sizeZ;
        return () -> new Iterator<>() {
            private long index;

            @Override
            public boolean hasNext() {
                return index < total;
            }

            @Override
            public BlockPos next() {
                if (index >= total) {
                    throw new NoSuchElementException();
                }
                long i = index++;
                int x = (int) (minX + i % sizeX);
                int y = (int) (minY + (i / sizeX) % sizeY);
                int z = (int) (minZ + i / (sizeX * sizeY));
                return new BlockPos(x, y, z);
            }
        };
    }
}
