// Stand-in for Minecraft's LeavesBlock, written from the mod's calls (not the host's code).
package net.minecraft.world.level.block;

/**
 * A leaves block: full-cube collision, no fluid, no tags.
 */
public class LeavesBlock extends Block {
    public LeavesBlock(String name) {
        super(name, true);
    }
}
