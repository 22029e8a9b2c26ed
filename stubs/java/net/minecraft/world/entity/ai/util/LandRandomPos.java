// Stand-in for Minecraft's LandRandomPos, written from the mod's calls (not the host's code).
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class LandRandomPos {
    private LandRandomPos() {
    }

    /**
     * A dry surface spot within the ranges, on the far side of the mob from the given point (any
     * side when the point is the mob's own position). Ten tries, else null.
     */
    @Nullable
    public static Vec3 m_148521_(PathfinderMob mob, int horizontalRange, int verticalRange, Vec3 awayFrom) {
        Level level = mob.m_9236_();
        RandomSource random = mob.m_217043_();
        Vec3 away = mob.m_20182_().m_82546_(awayFrom);
        for (int i = 0; i < 10; i++) {
            int dx = random.m_188503_(2 * horizontalRange + 1) - horizontalRange;
            int dz = random.m_188503_(2 * horizontalRange + 1) - horizontalRange;
            if (away.m_165924_() > 1.0E-4D && dx * away.f_82479_ + dz * away.f_82481_ < 0.0D) {
                continue;
            }
            int x = mob.m_20183_().m_123341_() + dx;
            int z = mob.m_20183_().m_123343_() + dz;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos ground = new BlockPos(x, y - 1, z);
            if (Math.abs(y - mob.m_20186_()) <= verticalRange && level.m_6425_(ground).m_76178_()) {
                return Vec3.m_82539_(new BlockPos(x, y, z));
            }
        }
        return null;
    }
}
