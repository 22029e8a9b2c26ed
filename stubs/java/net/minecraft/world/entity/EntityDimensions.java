// Stand-in for Minecraft's EntityDimensions, written from the mod's calls (not the host's code).
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public record EntityDimensions(float width, float height) {
    /**
     * Centred on x/z with its bottom at y.
     */
    public AABB m_20384_(double x, double y, double z) {
        double half = width / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}
