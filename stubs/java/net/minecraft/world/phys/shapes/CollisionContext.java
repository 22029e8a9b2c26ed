// Stand-in for Minecraft's CollisionContext, written from the mod's calls (not the host's code).
package net.minecraft.world.phys.shapes;

/** Who is asking for a collision shape. Only the entity-less context exists here. */
public class CollisionContext {
    private static final CollisionContext EMPTY = new CollisionContext();

    protected CollisionContext() {
    }

    /** empty: the entity-less default context. */
    public static CollisionContext m_82749_() {
        return EMPTY;
    }
}
