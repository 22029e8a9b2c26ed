// Stand-in for Minecraft's LookControl, written from the mod's calls (not the host's code).
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the mob's head toward the entity it was told to look at, at most the given degrees a tick.
 */
public class LookControl {
    private final Mob mob;
    @Nullable
    private Entity lookAt;
    private float maxYaw;
    private float maxPitch;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24960_(Entity entity, float maxYaw, float maxPitch) {
        this.lookAt = entity;
        this.maxYaw = maxYaw;
        this.maxPitch = maxPitch;
    }

    public void tick() {
        if (lookAt == null) {
            return;
        }
        Vec3 offset = lookAt.m_146892_().m_82546_(mob.m_146892_());
        float yaw = (float) (Mth.m_14136_(offset.f_82481_, offset.f_82479_) * 180.0D / Math.PI) - 90.0F;
        float pitch = (float) -(Mth.m_14136_(offset.f_82480_, offset.m_165924_()) * 180.0D / Math.PI);
        mob.f_20885_ = mob.f_20885_ + Math.max(-maxYaw, Math.min(maxYaw, Mth.wrapDegrees(yaw - mob.f_20885_)));
        mob.setXRot(mob.m_146909_() + Math.max(-maxPitch, Math.min(maxPitch, pitch - mob.m_146909_())));
        lookAt = null;
    }
}
