// Stand-in for Minecraft's CollisionGetter, written from the mod's calls (not the host's code).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public interface CollisionGetter extends BlockGetter {
    boolean m_45756_(Entity entity, AABB box);

    default boolean m_45772_(AABB box) {
        return m_45756_(null, box);
    }
}
