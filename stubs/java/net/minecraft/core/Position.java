// Stand-in for Minecraft's Position, written from the mod's calls (not the host's code).
package net.minecraft.core;

/** A point with double coordinates; Vec3 implements it. */
public interface Position {
    double x();

    double y();

    double z();
}
