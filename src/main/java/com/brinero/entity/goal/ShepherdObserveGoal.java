/*
 * Runs while the shepherd is in the observe phase on a server level, taking both movement and look
 * control. Each tick it picks a player and looks at them. If the backward challenge has held for
 * 20 ticks in a row, it switches to combat and ends the tick. Otherwise it counts ticks spent
 * being spotted and switches to retreat once enough build up. It then holds a 12 to 16 block band
 * by moving to hidden spots from ShepherdForestPathing on a repath cooldown. Tick counters are
 * kept per player UUID.
 */
package com.brinero.entity.goal;

import com.brinero.entity.ShepherdEntity;
import com.brinero.registry.ModSounds;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdServerEvents;
import com.brinero.world.ShepherdTargeting;
import com.brinero.world.ShepherdWorldData;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class ShepherdObserveGoal extends Goal {
    private static final double MIN_DISTANCE_SQR = 12.0D * 12.0D;
    private static final double MAX_DISTANCE_SQR = 16.0D * 16.0D;
    private static final double FOLLOW_SPEED = 1.0D;
    private static final double BACKWARD_CHALLENGE_DISTANCE_SQR = 6.0D * 6.0D;
    private static final int BACKWARD_CHALLENGE_TICKS = 20;
    private static final int HIDE_REPATH_INTERVAL = 40;
    private final ShepherdEntity shepherd;
    /**
     * Ticks in a row that each player has spotted the shepherd; reset to 0 on any tick without
     * spotting.
     */
    private final Map<UUID, Integer> spottedTicks = new HashMap<>();
    private final Map<UUID, Integer> backwardChallengeTicks = new HashMap<>();
    /**
     * Counts down only on calls to moveToObscuredFollowPosition that are skipped, not on every
     * tick.
     */
    private int hideRepathCooldown;

    public ShepherdObserveGoal(ShepherdEntity shepherd) {
        this.shepherd = shepherd;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return this.shepherd.getShepherdPhase() == ShepherdPhase.OBSERVE && this.shepherd.m_9236_() instanceof ServerLevel;
    }

    @Override
    public boolean m_8045_() {
        // Uses the same test as starting, so a phase change made during tick ends the goal on the
        // next check.
        return this.m_8036_();
    }

    @Override
    public void m_8037_() {
        ServerLevel level = (ServerLevel) this.shepherd.m_9236_();
        ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
        Optional<ServerPlayer> target = this.nearestTargetPlayer(level, data);
        if (target.isEmpty()) {
            // With no target, any current path is stopped so the shepherd halts.
            this.shepherd.m_21573_().m_26573_();
            return;
        }

        ServerPlayer player = target.get();
        this.shepherd.m_21563_().m_24960_(player, 30.0F, 30.0F);
        if (this.updateBackwardChallenge(data, player)) {
            return;
        }
        this.updateSpottedState(data, player);

        double distanceSqr = this.shepherd.m_20280_(player);
        // Too far gives an unforced repath and too close a forced one. Inside the band a forced
        // repath happens only while spotted; otherwise no new move is issued.
        if (distanceSqr > MAX_DISTANCE_SQR) {
            this.moveToObscuredFollowPosition(level, player, false);
        } else if (distanceSqr < MIN_DISTANCE_SQR) {
            this.moveToObscuredFollowPosition(level, player, true);
        } else if (this.shepherd.isSpottedBy(player)) {
            this.moveToObscuredFollowPosition(level, player, true);
        }
    }

    // Prefers the nearest player inside the target forest, otherwise any player within 48 blocks.
    private Optional<ServerPlayer> nearestTargetPlayer(ServerLevel level, ShepherdWorldData data) {
        // With no target forest recorded, this first search accepts every survival player at any
        // distance, so the 48-block search below only runs when a forest is set and nobody is in
        // it.
        Optional<ServerPlayer> targetForestPlayer = level.m_6907_().stream()
                .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                .filter(player -> !data.hasTargetForest() || data.isTargetForest(ShepherdEntity.biomeIdAt(level, player.m_20183_()), player.m_20183_()))
                .min(Comparator.comparingDouble(player -> player.m_20280_(this.shepherd)));
        if (targetForestPlayer.isPresent()) {
            return targetForestPlayer;
        }

        return level.m_6907_().stream()
                .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                .filter(player -> player.m_20280_(this.shepherd) <= 48.0D * 48.0D)
                .min(Comparator.comparingDouble(player -> player.m_20280_(this.shepherd)));
    }

    private void updateSpottedState(ShepherdWorldData data, ServerPlayer player) {
        boolean spotted = this.shepherd.isSpottedBy(player);
        UUID playerId = player.m_20148_();
        int ticks = spotted ? this.spottedTicks.getOrDefault(playerId, 0) + 1 : 0;
        this.spottedTicks.put(playerId, ticks);

        // The closer the player, the faster being seen triggers a retreat.
        double distanceSqr = this.shepherd.m_20280_(player);
        // Example: at 6 blocks, 36 is within 64, so 5 spotted ticks in a row trigger the retreat.
        int requiredTicks = distanceSqr <= 4.0D * 4.0D ? 1 : (distanceSqr <= 8.0D * 8.0D ? 5 : 20);
        if (ticks >= requiredTicks) {
            this.shepherd.m_5496_(ModSounds.SPOTTED.get(), 1.0F, 1.0F);
            this.shepherd.setShepherdPhase(ShepherdPhase.RETREAT);
            data.beginRetreat();
        }
    }

    private boolean updateBackwardChallenge(ShepherdWorldData data, ServerPlayer player) {
        UUID playerId = player.m_20148_();
        boolean challenged = this.isBackwardChallenge(player);
        int ticks = challenged ? this.backwardChallengeTicks.getOrDefault(playerId, 0) + 1 : 0;
        this.backwardChallengeTicks.put(playerId, ticks);
        // Needs 20 challenged ticks in a row; it returns true so this tick skips spotting and
        // movement once combat starts.
        if (ticks >= BACKWARD_CHALLENGE_TICKS && this.shepherd.m_9236_() instanceof ServerLevel level) {
            this.shepherd.m_5496_(ModSounds.SPOTTED.get(), 1.0F, 1.0F);
            this.shepherd.setShepherdPhase(ShepherdPhase.COMBAT);
            data.beginCombat(this.shepherd.m_20148_());
            ShepherdServerEvents.playPhase2MusicNow(level, data);
            return true;
        }
        return false;
    }

    // A nearby player walking towards the shepherd while looking away from it.
    private boolean isBackwardChallenge(ServerPlayer player) {
        if (this.shepherd.m_20280_(player) > BACKWARD_CHALLENGE_DISTANCE_SQR) {
            return false;
        }

        Vec3 motion = new Vec3(player.m_20184_().f_82479_, 0.0D, player.m_20184_().f_82481_);
        // Players moving slower than the squared horizontal speed 0.003 do not count as walking
        // toward it.
        if (motion.m_82556_() < 0.003D) {
            return false;
        }

        Vec3 toShepherd = this.shepherd.m_20182_().m_82546_(player.m_20182_());
        toShepherd = new Vec3(toShepherd.f_82479_, 0.0D, toShepherd.f_82481_).m_82541_();
        Vec3 moveDirection = motion.m_82541_();
        Vec3 lookDirection = new Vec3(player.m_20154_().f_82479_, 0.0D, player.m_20154_().f_82481_).m_82541_();
        // Moving within 60 degrees of the direction to the shepherd while facing more than 120
        // degrees away from it.
        return moveDirection.m_82526_(toShepherd) > 0.5D && lookDirection.m_82526_(toShepherd) < -0.5D;
    }

    private void moveToObscuredFollowPosition(ServerLevel level, ServerPlayer player, boolean forceRepath) {
        // While the cooldown runs, a call is skipped unless it is forced and the current path is
        // done. A forced call mid-path still waits, while a forced call after arriving repaths at
        // once.
        if (this.hideRepathCooldown > 0 && (!forceRepath || !this.shepherd.m_21573_().m_26571_())) {
            this.hideRepathCooldown--;
            return;
        }
        this.hideRepathCooldown = HIDE_REPATH_INTERVAL;

        Optional<BlockPos> destination = ShepherdForestPathing.findObserveDestination(level, this.shepherd, player);
        if (destination.isPresent()) {
            BlockPos pos = destination.get();
            // Aims at the block's horizontal centre at its floor height.
            this.shepherd.m_21573_().m_26519_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, FOLLOW_SPEED);
            return;
        }

        // Used only when no hidden spot is found; the emergency result is already a bottom-centre
        // point.
        ShepherdForestPathing.findEmergencyAwayDestination(level, this.shepherd, player)
                .ifPresent(pos -> this.shepherd.m_21573_().m_26519_(pos.f_82479_, pos.f_82480_, pos.f_82481_, FOLLOW_SPEED));
    }
}
