// Stand-in for Minecraft's Fluids, written from the mod's calls (not the host's code).
package net.minecraft.world.level.material;

public final class Fluids {
    public static final FluidState EMPTY = new FluidState("minecraft:empty", true, false);
    public static final FluidState WATER = new FluidState("minecraft:water", false, true);

    private Fluids() {
    }
}
