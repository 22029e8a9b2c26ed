/*
 * Drives a shepherd in the FLEE phase on a server level: each tick it picks the nearest online
 * survival player, paths away from them, and counts how long it has stayed safe. Pathing is
 * throttled by a repath cooldown, which is skipped once the shepherd has barely moved for 40
 * ticks. When every such player is beyond the despawn distance and enough ticks have passed since
 * the last hit, the goal plays the despawn sound, clears hit stacks, stops phase music, records
 * the finished flee in world data and removes the shepherd.
 */
package com.brinero.entity.goal;

import com.brinero.config.ShepherdConfig;
import com.brinero.entity.ShepherdEntity;
import com.brinero.registry.ModSounds;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdServerEvents;
import com.brinero.world.ShepherdTargeting;
import com.brinero.world.ShepherdWorldData;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class ShepherdFleeGoal extends Goal {
    private final ShepherdEntity shepherd;
    /**
     * Consecutive ticks in which both despawn conditions held; any tick where either fails resets
     * it to 0.
     */
    private int safeTicks;
    private int repathCooldown;
    private int stuckTicks;
    private Vec3 lastPosition = Vec3.f_82478_;

    public ShepherdFleeGoal(ShepherdEntity shepherd) {
        this.shepherd = shepherd;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return this.shepherd.getShepherdPhase() == ShepherdPhase.FLEE && this.shepherd.m_9236_() instanceof ServerLevel;
    }

    @Override
    public boolean m_8045_() {
        return this.m_8036_();
    }

    @Override
    public void m_8056_() {
        this.safeTicks = 0;
        this.repathCooldown = 0;
        this.stuckTicks = 0;
        this.lastPosition = this.shepherd.m_20182_();
    }

    @Override
    public void m_8037_() {
        ServerLevel level = (ServerLevel) this.shepherd.m_9236_();
        Optional<ServerPlayer> nearest = level.m_6907_().stream()
                .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                .min(Comparator.comparingDouble(player -> player.m_20280_(this.shepherd)));
        nearest.ifPresent(player -> this.moveAwayFrom(level, player));

        double despawnDistanceSqr = ShepherdConfig.FLEE_DESPAWN_DISTANCE.get()
                * ShepherdConfig.FLEE_DESPAWN_DISTANCE.get();
        boolean farFromAll = level.m_6907_().stream()
                .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                .allMatch(player -> player.m_20280_(this.shepherd) > despawnDistanceSqr);
        int safeTicksRequired = ShepherdConfig.FLEE_DESPAWN_SAFE_TICKS.get();
        // With no eligible players, allMatch on the empty stream is true, so the shepherd can
        // still despawn. With the default of 60, the shepherd must be beyond 32 blocks (1024
        // squared) of everyone and at least 60 ticks past its last hit, for 60 ticks in a row.
        this.safeTicks = farFromAll
                && this.shepherd.getNoDamageTicksAfterHit() >= safeTicksRequired
                ? this.safeTicks + 1 : 0;
        if (this.safeTicks >= safeTicksRequired) {
            this.shepherd.m_5496_(ModSounds.DESPAWN.get(), 1.0F, 1.0F);
            this.shepherd.resetFleeHitStacks();
            ShepherdServerEvents.stopAllPhaseMusic(level);
            ShepherdWorldData.get(level.m_7654_()).finishFlee();
            this.shepherd.m_146870_();
        }
    }

    private void moveAwayFrom(ServerLevel level, ServerPlayer player) {
        // Stuck tracking only advances on ticks that have a nearest player to flee from.
        this.updateStuckState();
        // Barely moved for 40 ticks: skip the repath cooldown
        boolean forceRepath = this.stuckTicks >= 40;
        if (this.repathCooldown > 0 && !forceRepath) {
            this.repathCooldown --;
            return;
        }
        // After a repath, the next 12 calls only decrement the counter, so the next repath comes
        // on the 13th call unless the shepherd is stuck.
        this.repathCooldown = 12;
        if (forceRepath) {
            this.stuckTicks = 0;
        }
        // Each hit stack adds a fraction of the base multiplier; with the defaults and 5 stacks,
        // 1.25 * (1 + 5 * 0.05) = 1.5625.
        double speed = ShepherdConfig.FLEE_SPEED_MULTIPLIER.get()
                * (1.0D + this.shepherd.getFleeHitStacks() * ShepherdConfig.HIT_SPEED_BONUS.get());
        // The emergency destination is tried only when no flee destination is found; if both are
        // empty no new path is set, yet the cooldown has still been reset.
        ShepherdForestPathing.findFleeDestination(level, this.shepherd, player)
                .or(() -> ShepherdForestPathing.findEmergencyAwayDestination(level, this.shepherd, player))
                .ifPresent(destination -> this.shepherd.m_21573_().m_26519_(
                        destination.f_82479_, destination.f_82480_, destination.f_82481_, speed));
        this.shepherd.m_21563_().m_24960_(player, 30.0F, 30.0F);
    }

    private void updateStuckState() {
        Vec3 current = this.shepherd.m_20182_();
        // 0.0025 is 0.05 squared; the position is stored every call, so the comparison is always
        // against the previous call.
        if (current.m_82557_(this.lastPosition) < 0.0025D) {
            this.stuckTicks ++;
        } else {
            this.stuckTicks = 0;
        }
        this.lastPosition = current;
    }
}
