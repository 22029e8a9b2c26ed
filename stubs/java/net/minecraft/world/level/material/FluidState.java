// Stand-in for Minecraft's FluidState, written from the mod's calls (not the host's code).
package net.minecraft.world.level.material;

/**
 * A fluid at a position: Fluids.EMPTY or Fluids.WATER.
 */
public final class FluidState {
    private final String name;
    private final boolean empty;
    private final boolean water;

    FluidState(String name, boolean empty, boolean water) {
        this.name = name;
        this.empty = empty;
        this.water = water;
    }

    /**
     * isEmpty: true if there is no fluid.
     */
    public boolean m_76178_() {
        return this.empty;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
