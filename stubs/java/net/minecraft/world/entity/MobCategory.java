// Stand-in for Minecraft's MobCategory, written from the mod's calls (not the host's code).
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    MISC
}
