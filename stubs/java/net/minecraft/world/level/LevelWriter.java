// Stand-in for Minecraft's LevelWriter, written from the mod's calls (not the host's code).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public interface LevelWriter {
    boolean m_7967_(Entity entity);
}
