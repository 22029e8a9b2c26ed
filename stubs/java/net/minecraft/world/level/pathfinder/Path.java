// Stand-in for Minecraft's Path, written from the mod's calls (not the host's code).
package net.minecraft.world.level.pathfinder;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public record Path(List<Node> nodes, boolean canReach) {
    public boolean m_77403_() {
        return canReach;
    }

    @Nullable
    public Node m_77395_() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }
}
