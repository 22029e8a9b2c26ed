// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal, written from the mod's calls (not the host's code).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * About once in 120 ticks walks to a random dry spot within 10 blocks.
 */
public class WaterAvoidingRandomStrollGoal extends Goal {
    private final PathfinderMob mob;
    private final double speed;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return mob.m_217043_().m_188503_(120) == 0;
    }

    @Override
    public boolean m_8045_() {
        return !mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        Vec3 target = LandRandomPos.m_148521_(mob, 10, 7, mob.m_20182_());
        if (target != null) {
            mob.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, speed);
        }
    }

    @Override
    public void stop() {
        mob.m_21573_().m_26573_();
    }
}
