/*
 * Runs the shepherd's stare phase on the server. While the shepherd's phase is STARE, each tick
 * pins it in place, points its look control at the nearest player accepted by ShepherdTargeting,
 * and counts ticks. A player within eight blocks hands it over to relentless combat, unless the
 * world data has an off-biome stare reset pending. Once STARE_TICKS is reached, it plays the
 * despawn sound, calls finishStare on the world data and then calls m_146870_ on the shepherd.
 */
package com.brinero.entity.goal;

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

public class ShepherdStareGoal extends Goal {
    /**
     * 600 ticks, which is 30 seconds at the game's 20 ticks per second.
     */
    private static final int STARE_TICKS = 30 * 20;
    /**
     * Compared with the squared distance from m_20280_, so 64 stands for 8 blocks and no square
     * root is taken.
     */
    private static final double RELENTLESS_RANGE_SQR = 8.0 * 8.0;

    private final ShepherdEntity shepherd;
    private int ticks;

    public ShepherdStareGoal(ShepherdEntity shepherd) {
        this.shepherd = shepherd;
        // Claiming MOVE, LOOK and TARGET keeps other goals that need those flags from running
        // alongside the stare.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        return !shepherd.m_21224_()
            && shepherd.getShepherdPhase() == ShepherdPhase.STARE
            && shepherd.m_9236_() instanceof ServerLevel;
    }

    @Override
    public boolean m_8045_() {
        // Uses the same test, so the goal stops as soon as the phase leaves STARE or the level
        // check fails.
        return this.m_8036_();
    }

    @Override
    public void m_8056_() {
        // Resetting here gives every restarted stare the full 600 ticks.
        ticks = 0;
        shepherd.stopCombatAnimation();
    }

    @Override
    public void m_8037_() {
        ServerLevel level = (ServerLevel) shepherd.m_9236_();
        ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
        // When this flag is set, a nearby player does not start combat and the despawn timer
        // cannot fire, though ticks keep counting.
        boolean offBiomeResetStare = data.isOffBiomeStareResetPending();
        // Hold the shepherd in place while it stares
        shepherd.m_21573_().m_26573_();
        Vec3 motion = shepherd.m_20184_();
        // Only the horizontal motion is zeroed; the y component is kept.
        shepherd.m_20334_(0.0, motion.f_82480_, 0.0);
        shepherd.f_19812_ = true;

        Optional<ServerPlayer> nearest = nearestSurvivalPlayer(level);
        if (nearest.isPresent()) {
            ServerPlayer player = nearest.get();
            shepherd.m_21563_().m_24960_(player, 30.0F, 30.0F);
            if (!offBiomeResetStare && shepherd.m_20280_(player) <= RELENTLESS_RANGE_SQR) {
                shepherd.enterRelentlessCombat(level, player, "stare_near_shepherd_goal");
                // Returning here skips the tick count for this tick.
                return;
            }
        }

        // Because counting continues while the reset is pending, a count already at 600 despawns
        // on the first tick after the flag clears.
        ticks++;
        if (offBiomeResetStare) {
            return;
        }
        if (ticks >= STARE_TICKS) {
            shepherd.m_5496_(ModSounds.DESPAWN.get(), 1.0F, 1.0F);
            data.finishStare();
            shepherd.m_146870_();
        }
    }

    private Optional<ServerPlayer> nearestSurvivalPlayer(ServerLevel level) {
        // Returns empty when no player passes the filter; the shepherd then looks at no one, but
        // the timer still runs.
        return level.m_6907_().stream()
            .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
            .min(Comparator.comparingDouble(player -> player.m_20280_(shepherd)));
    }
}
