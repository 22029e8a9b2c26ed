/*
 * Drives a shepherd during the RETREAT phase on the server: each tick it paths away from the
 * nearest online survival player and counts ticks in which no such player spots it. After 60
 * unseen ticks in a row it plays the despawn sound, marks the retreat finished in the world data
 * and removes itself. Movement keeps a stuck counter and a failed-path counter, and when either
 * builds up it teleports the shepherd to a point away from the player instead of pathing. The
 * start method resets all counters, so each retreat begins fresh.
 */
package com.brinero.entity.goal;

import com.brinero.BrineRoMod;
import com.brinero.entity.ShepherdEntity;
import com.brinero.registry.ModSounds;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdTargeting;
import com.brinero.world.ShepherdWorldData;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class ShepherdRetreatGoal extends Goal {
    private static final double RETREAT_SPEED = 1.75;
    private static final double RETREAT_DISTANCE = 18.0;

    private final ShepherdEntity shepherd;
    private int unseenTicks;
    private int repathCooldown;
    private int stuckTicks;
    private int failedPathTicks;
    private Vec3 lastPosition = Vec3.f_82478_;

    public ShepherdRetreatGoal(ShepherdEntity shepherd) {
        this.shepherd = shepherd;
        // Claims movement and looking only, leaving targeting to other goals.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public boolean m_8036_() {
        return this.shepherd.getShepherdPhase() == ShepherdPhase.RETREAT && this.shepherd.m_9236_() instanceof ServerLevel;
    }

    public boolean m_8045_() {
        return this.m_8036_();
    }

    public void m_8056_() {
        this.unseenTicks = 0;
        this.repathCooldown = 0;
        this.stuckTicks = 0;
        this.failedPathTicks = 0;
        this.lastPosition = this.shepherd.m_20182_();
    }

    public void m_8037_() {
        ServerLevel level = (ServerLevel)this.shepherd.m_9236_();
        Optional<ServerPlayer> nearest = level.m_6907_().stream().filter(ShepherdTargeting::isOnlineSurvivalPlayer).min(Comparator.comparingDouble(player -> player.m_20280_(this.shepherd)));
        nearest.ifPresent(player -> this.moveAwayFrom(level, player));
        // Visibility here uses only the shepherd's spotted check, with no distance bands.
        boolean visibleToAnyPlayer = level.m_6907_().stream().filter(ShepherdTargeting::isOnlineSurvivalPlayer).anyMatch(this.shepherd::isSpottedBy);
        this.unseenTicks = visibleToAnyPlayer ? 0 : this.unseenTicks + 1;
        if (this.unseenTicks >= 60) {
            this.shepherd.m_5496_(ModSounds.DESPAWN.get(), 1.0f, 1.0f);
            ShepherdWorldData.get(level.m_7654_()).finishRetreat();
            this.shepherd.m_146870_();
        }
    }

    private void moveAwayFrom(ServerLevel level, ServerPlayer player) {
        this.updateStuckState();
        // The stuck count is not reset by the forced repath at 40, so it can reach the relocation
        // at 100.
        boolean forceRepath = this.stuckTicks == 40;
        // From 100 stuck ticks on, relocation is attempted on every call; if no destination is
        // found, normal pathing continues and the next call tries again.
        if (this.stuckTicks >= 100 && this.relocateAwayFrom(level, player, "stuck")) {
            return;
        }
        if (this.repathCooldown > 0 && !forceRepath) {
            --this.repathCooldown;
            this.shepherd.m_21563_().m_24960_(player, 30.0f, 30.0f);
            return;
        }
        this.repathCooldown = 12;
        // Three fallbacks are tried in order: a retreat destination, an emergency destination,
        // then a direct point away, the first and last with distance 18.
        Optional<Vec3> destination = ShepherdForestPathing.findRetreatDestination(level, this.shepherd, player, RETREAT_DISTANCE).or(() -> ShepherdForestPathing.findEmergencyAwayDestination(level, this.shepherd, player)).or(() -> ShepherdForestPathing.findDirectAwayDestination(level, this.shepherd, player, RETREAT_DISTANCE));
        if (destination.isPresent()) {
            Vec3 target = destination.get();
            this.failedPathTicks = 0;
            this.shepherd.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, RETREAT_SPEED);
        } else {
            // Each failed search adds 12, matching the repath interval, so the fourth failure in a
            // row (12, 24, 36, 48) triggers relocation; a failed relocation leaves the counter
            // high, so the next failure tries again.
            this.failedPathTicks += 12;
            if (this.failedPathTicks >= 40) {
                this.relocateAwayFrom(level, player, "no_path");
            }
        }
        this.shepherd.m_21563_().m_24960_(player, 30.0f, 30.0f);
    }

    private boolean relocateAwayFrom(ServerLevel level, ServerPlayer player, String reason) {
        Optional<Vec3> destination = ShepherdForestPathing.findDirectAwayDestination(level, this.shepherd, player, 30.0).or(() -> ShepherdForestPathing.findEmergencyAwayDestination(level, this.shepherd, player));
        if (destination.isEmpty()) {
            return false;
        }
        Vec3 target = destination.get();
        this.shepherd.m_21573_().m_26573_();
        // The shepherd is placed directly at the destination with its current yaw and pitch, then
        // the counters and last position are reset so stuck detection starts over from the new
        // spot.
        this.shepherd.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, this.shepherd.m_146908_(), this.shepherd.m_146909_());
        this.lastPosition = this.shepherd.m_20182_();
        this.stuckTicks = 0;
        this.failedPathTicks = 0;
        this.repathCooldown = 0;
        BrineRoMod.LOGGER.warn("[ShepherdRetreat] relocated entity={} reason={} target={} player={} distanceSqr={}", this.shepherd.m_19879_(), reason, target, player.m_36316_().getName(), this.shepherd.m_20280_(player));
        return true;
    }

    private void updateStuckState() {
        Vec3 current = this.shepherd.m_20182_();
        if (current.m_82557_(this.lastPosition) < 0.0025) {
            ++this.stuckTicks;
        } else {
            this.stuckTicks = 0;
        }
        this.lastPosition = current;
    }
}
