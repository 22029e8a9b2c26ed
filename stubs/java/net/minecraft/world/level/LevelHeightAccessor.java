// Stand-in for Minecraft's LevelHeightAccessor, written from the mod's calls (not the host's code).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int m_141937_();

    int m_151558_();
}
