// Stand-in for Minecraft's PathNavigation, written from the mod's calls (not the host's code).
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Walks the mob to its target in a straight line, speed times its movement-speed attribute a tick.
 */
public class PathNavigation {
    private final Mob mob;
    @Nullable
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public boolean m_5624_(Entity entity, double speed) {
        return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed);
    }

    public boolean m_26571_() {
        return target == null;
    }

    public void m_26573_() {
        target = null;
    }

    /**
     * A straight path from the mob's block to the target; it reaches the target unless the target
     * stands in water that the mob's malus forbids.
     */
    @Nullable
    public Path m_7864_(BlockPos pos, int accuracy) {
        boolean water = !mob.m_9236_().m_6425_(pos).m_76178_();
        boolean reach = !water || mob.getPathfindingMalus(BlockPathTypes.WATER) >= 0.0F;
        BlockPos start = mob.m_20183_();
        return new Path(List.of(new Node(start.m_123341_(), start.m_123342_(), start.m_123343_()),
                new Node(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())), reach);
    }

    public void tick() {
        if (target == null) {
            return;
        }
        Vec3 offset = new Vec3(target.f_82479_ - mob.m_20185_(), 0.0D, target.f_82481_ - mob.m_20189_());
        double step = speed * mob.m_21133_(Attributes.f_22279_);
        double distance = offset.m_165924_();
        if (distance <= Math.max(step, 0.1D)) {
            mob.m_20334_(offset.f_82479_, mob.m_20184_().f_82480_, offset.f_82481_);
            target = null;
            return;
        }
        Vec3 motion = offset.m_82490_(step / distance);
        mob.m_20334_(motion.f_82479_, mob.m_20184_().f_82480_, motion.f_82481_);
        float yaw = (float) (Math.atan2(offset.f_82481_, offset.f_82479_) * 180.0D / Math.PI) - 90.0F;
        mob.m_146922_(yaw);
        mob.f_20883_ = yaw;
    }
}
