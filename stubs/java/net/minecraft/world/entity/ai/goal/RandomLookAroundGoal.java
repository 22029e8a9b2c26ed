// Stand-in for Minecraft's RandomLookAroundGoal, written from the mod's calls (not the host's code).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

/**
 * Now and then turns to a random yaw over 20 to 40 ticks.
 */
public class RandomLookAroundGoal extends Goal {
    private final Mob mob;
    private float turnPerTick;
    private int lookTime;

    public RandomLookAroundGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return mob.m_217043_().m_188501_() < 0.02F;
    }

    @Override
    public boolean m_8045_() {
        return lookTime > 0;
    }

    @Override
    public void m_8056_() {
        lookTime = 20 + mob.m_217043_().m_188503_(20);
        turnPerTick = (mob.m_217043_().m_188501_() * 360.0F - 180.0F) / lookTime;
    }

    @Override
    public void m_8037_() {
        lookTime--;
        mob.m_146922_(mob.m_146908_() + turnPerTick);
        mob.f_20885_ = mob.m_146908_();
    }
}
