/*
 * Drives a combat state machine for a shepherd entity, advanced one step per call of m_8037_ while
 * the shepherd is in the COMBAT phase on a server level. Each call first counts down the melee and
 * shotgun cooldowns. It then picks one path: fleeing, a revenge punch on a non-player attacker,
 * starting off-biome pursuit, a timed player punch, advancing a running shotgun phase, or ordinary
 * movement followed by a shotgun decision. The shotgun runs as phases tracked by boolean flags
 * with per-phase tick counters, and a lower can carry a follow-up that runs a reload or a punch
 * once it completes. Punches start at once but deal damage only on a later call, and the shot-line
 * check is cached so repeated checks within one entity tick share one search.
 */
package com.brinero.entity.goal;

import com.brinero.BrineRoMod;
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
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ShepherdCombatGoal extends Goal {
    private static final int AIM_ANIMATION_TICKS = 10;
    private static final int AIM_HOLD_TICKS = 10;
    private static final int FIRE_ADVANCE_TICKS = 13;
    private static final int AIM_AND_HOLD_TICKS = AIM_ANIMATION_TICKS + AIM_HOLD_TICKS;
    /**
     * Aiming fires on the seventh call of tickAim after startAim, because aimTicks is incremented
     * before it is compared with this value.
     */
    private static final int FIRE_AT_TICKS = 7;
    /**
     * Minimum number of tickLower calls before a lower can finish; tickLower also waits for the
     * shepherd's lower animation to end, so a lower can take longer than this.
     */
    private static final int AIM_LOWER_TICKS = 10;
    /**
     * Number of tickRecoil calls after the shot before the gun counts as down and the shot
     * cooldown restarts; the recoil animation itself is requested for four ticks more, 24.
     */
    private static final int RECOIL_TICKS = 20;
    private static final int LOWER_AFTER_RECOIL_TICKS = 20;
    /**
     * The punch lands on the fourth tickPunch call after performPunch, because punchTicks starts
     * at 0 and is incremented before the check.
     */
    private static final int PUNCH_HIT_TICK = 4;
    private static final double CHASE_SPEED = 1.35;
    private static final double RELENTLESS_CHASE_SPEED = 1.80;
    /**
     * Step sizes passed to backpedalAwayFrom: the larger one when the player is inside minimum
     * shotgun range with a clear shot, the smaller one during reloads.
     */
    private static final double BACKPEDAL_SPEED = 0.11;
    private static final double RELOAD_BACKPEDAL_SPEED = 0.07;
    /**
     * Values stored in lowerFollowUp that tell tickLower what to do once a lower completes:
     * nothing, a reload, or a punch.
     */
    private static final int LOWER_FOLLOW_NONE = 0;
    private static final int LOWER_FOLLOW_RELOAD = 1;
    private static final int LOWER_FOLLOW_PUNCH = 2;

    private final ShepherdEntity shepherd;
    /**
     * Per-phase counters; each is reset to 0 when its phase starts, ends or is cancelled.
     */
    private int aimTicks;
    private int aimHoldTicks;
    private int recoilTicks;
    private int lowerTicks;
    /**
     * Both cooldowns count down by one at the start of every m_8037_ call; a value of 0 or below
     * means the action is allowed.
     */
    private int shootCooldown;
    private int meleeCooldown;
    /**
     * Calls spent toward the next shell. It is reset when a punch or close shot interrupts the
     * reload, when the magazine is full, and when recoil ends with no shells left.
     */
    private int reloadTicks;
    private int punchTicks;
    /**
     * Calls left before moveToShootingPosition may search for a new spot while m_26571_() stays
     * false.
     */
    private int shootingPositionCooldown;
    /**
     * True from the aim's fire point until recoil ends, a lower completes, or a reposition or
     * punch cancels it; while it is true the next valid shot fires without a new aim.
     */
    private boolean shotgunRaised;
    private boolean aiming;
    private boolean holdingAim;
    private boolean recoilActive;
    private boolean lowering;
    /**
     * The target is captured when the punch starts; tickPunch prefers it over the current target,
     * so the hit goes to whoever the punch began on.
     */
    private boolean punchDamageApplied;
    private Player punchTarget;
    // Action to run once the lower animation has finished
    private int lowerFollowUp = LOWER_FOLLOW_NONE;
    // Shot line result is cached per entity tick and target
    private int cachedShotLineTick = -1;
    private UUID cachedShotLineTarget;
    private boolean cachedShotLineResult;

    public ShepherdCombatGoal(ShepherdEntity shepherd) {
        this.shepherd = shepherd;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
    }

    /**
     * Runs only while m_21224_() is false and the shepherd is in the COMBAT phase on a
     * ServerLevel; the level cast in m_8037_ relies on this.
     */
    @Override
    public boolean m_8036_() {
        return !shepherd.m_21224_()
                && shepherd.getShepherdPhase() == ShepherdPhase.COMBAT
                && shepherd.m_9236_() instanceof ServerLevel;
    }

    /**
     * Continues under the same test, so switching the phase to FLEE inside m_8037_ makes this
     * false on the next check.
     */
    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8037_() {
        // The cast holds because both conditions above require a ServerLevel.
        ServerLevel level = (ServerLevel) shepherd.m_9236_();
        // Cooldowns tick down before any branch, so they still advance on calls that return early.
        if (meleeCooldown > 0) {
            meleeCooldown--;
        }
        if (shootCooldown > 0) {
            shootCooldown--;
        }

        if (shepherd.shouldEnterFlee()) {
            // While the shotgun is raised or any shotgun phase is running, this tick only requests
            // a lower, or plays on the lower already running, and the phase stays COMBAT. A lower
            // that is already running keeps its reason and follow-up.
            if (shotgunRaised || isShotgunAnimationLocked()) {
                // If no target is found, tickLower is not called and the lower does not advance on
                // this call.
                if (lowering) {
                    findTarget(level).ifPresent(this::tickLower);
                } else {
                    startLower(LOWER_FOLLOW_NONE, "flee requested");
                }
                return;
            }
            // Reached only once the gun is fully down. The flee transition resets hit stacks,
            // switches the phase, swaps the music and records the flee start under the shepherd's
            // UUID.
            shepherd.resetFleeHitStacks();
            shepherd.setShepherdPhase(ShepherdPhase.FLEE);
            ShepherdServerEvents.stopPhase2Music(level);
            ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
            data.beginFlee(shepherd.m_20148_());
            ShepherdServerEvents.playFleeMusicNow(level, data);
            return;
        }

        Optional<ServerPlayer> target = findTarget(level);
        // Without a player target the fallbacks run in order: a nearby non-player attacker, then
        // starting off-biome pursuit, then finishing any running punch.
        if (target.isEmpty()) {
            Optional<LivingEntity> revengeTarget = findRevengeTarget();
            if (revengeTarget.isPresent()) {
                attackRevengeTarget(revengeTarget.get());
                return;
            }
            if (tryStartOffBiomePursuit(level)) {
                return;
            }
            // tickPunch(null) still lands a punch begun earlier, because it prefers the stored
            // punchTarget over the null fallback.
            if (shepherd.isPunchAnimationActive()) {
                tickPunch(null);
            } else {
                clearPunchState();
                shepherd.m_21573_().m_26573_();
            }
            return;
        }

        ServerPlayer player = target.get();
        shepherd.m_21563_().m_24960_(player, 30.0F, 30.0F);
        double distanceSqr = shepherd.m_20280_(player);

        // A running punch takes the whole call, so its hit frame is reached before any other
        // action is chosen.
        if (shepherd.isPunchAnimationActive()) {
            tickPunch(player);
            return;
        }
        // The punch animation has ended here, so stale punch state is dropped before a new punch
        // can begin.
        clearPunchState();

        // A player inside punch range with melee ready interrupts every shotgun phase, recoil and
        // lower included, and is punched on this call.
        if (distanceSqr <= punchDistanceSqr()
                && meleeCooldown <= 0
                && (shotgunRaised || isShotgunAnimationLocked())) {
            interruptShotgunForPunch(player, distanceSqr);
            return;
        }

        // While the gun is raised or a phase runs, the shepherd stands facing the player and only
        // the phase advances; no new movement is chosen.
        if (shotgunRaised || isShotgunAnimationLocked()) {
            stopAndTrack(player);
            updateShotgun(player, distanceSqr);
            return;
        }

        // With the gun down and the player close, a close shot or a punch replaces movement.
        if (distanceSqr <= punchDistanceSqr() && meleeCooldown <= 0) {
            chooseCloseMeleeAction(player, distanceSqr);
            return;
        }

        // Movement is decided first, then the shotgun. Both call hasShotLine within the same
        // entity tick, so the second call reuses the cached result.
        updateMovement(player, distanceSqr);
        updateShotgun(player, distanceSqr);
    }

    /**
     * During off-biome pursuit the target comes from the pursuit lookup; otherwise it is the
     * nearest target-forest player chosen by ShepherdTargeting.
     */
    private Optional<ServerPlayer> findTarget(ServerLevel level) {
        ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
        if (data.isOffBiomePursuitActive()) {
            return ShepherdTargeting.offBiomePursuitPlayer(level, data, shepherd);
        }
        return ShepherdTargeting.nearestTargetForestPlayer(level, data, shepherd);
    }

    /**
     * Accepts the current m_5448_() only if it passes m_6084_(), is not a player, is not the
     * shepherd itself and lies within 24 blocks (squared 576). Each rejection passes null to
     * m_6710_ before returning empty.
     */
    private Optional<LivingEntity> findRevengeTarget() {
        LivingEntity target = shepherd.m_5448_();
        if (target == null || !target.m_6084_() || target instanceof Player || target == shepherd) {
            shepherd.m_6710_(null);
            return Optional.empty();
        }
        if (shepherd.m_20280_(target) > 24.0D * 24.0D) {
            shepherd.m_6710_(null);
            return Optional.empty();
        }
        return Optional.of(target);
    }

    /**
     * Chases until within punch range plus half the target's m_20205_(). It then deals damage and
     * knockback on the same call, unlike a player punch, which waits for the hit frame. Example:
     * PUNCH_RANGE 3 and m_20205_() 0.6 give a range of 3.3, compared squared as 10.89.
     */
    private void attackRevengeTarget(LivingEntity target) {
        shepherd.faceTargetInstantly(target);
        shepherd.m_21563_().m_24960_(target, 30.0F, 30.0F);
        double range = ShepherdConfig.PUNCH_RANGE.get().doubleValue() + target.m_20205_() * 0.5D;
        if (shepherd.m_20280_(target) > range * range) {
            shepherd.m_21573_().m_5624_(target, chaseSpeed());
            return;
        }

        shepherd.m_21573_().m_26573_();
        // While the cooldown runs the shepherd waits in place, so revenge punches land at least 20
        // calls apart.
        if (meleeCooldown > 0) {
            return;
        }

        shepherd.prepareMeleePunch(target);
        shepherd.playPunchAnimation();
        target.m_6469_(shepherd.m_269291_().m_269333_(shepherd), ShepherdConfig.PUNCH_DAMAGE.get().floatValue());
        shepherd.m_5496_(ModSounds.PUNCH.get(), 1.0F, 1.0F);
        // Knockback points from the shepherd toward the target, is normalized and scaled by
        // PUNCH_KNOCKBACK, and uses a fixed 0.35 for the middle component.
        Vec3 knockback = target.m_20182_().m_82546_(shepherd.m_20182_()).m_82541_()
                .m_82490_(ShepherdConfig.PUNCH_KNOCKBACK.get());
        target.m_5997_(knockback.f_82479_, 0.35D, knockback.f_82481_);
        target.f_19864_ = true;
        meleeCooldown = 20;
        // Restarting the shot cooldown keeps the shotgun from firing right after a punch.
        shootCooldown = ShepherdConfig.SHOTGUN_COOLDOWN_TICKS.get();

        BrineRoMod.LOGGER.info(
                "[ShepherdCombat] revenge_punch entity={} targetType={} targetId={}",
                shepherd.m_19879_(),
                target.m_6095_().m_204041_().m_205785_().m_135782_(),
                target.m_19879_()
        );
    }

    /**
     * Returns true when the call is consumed: either no known target player is in this level, or
     * pursuit has just begun. Returns false in relentless combat, without a target forest, or
     * while a player is inside the target, so the caller falls through to other actions.
     */
    private boolean tryStartOffBiomePursuit(ServerLevel level) {
        if (shepherd.isRelentlessCombat()) {
            return false;
        }

        ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
        if (!data.hasTargetForest() || data.hasPlayersInsideTarget()) {
            return false;
        }

        Optional<ServerPlayer> nearest = nearestKnownTargetPlayer(level, data);
        if (nearest.isEmpty()) {
            shepherd.m_21573_().m_26573_();
            return true;
        }

        // Shotgun flags and counters are cleared and the combat animation is stopped, so pursuit
        // starts with the gun down.
        ServerPlayer player = nearest.get();
        aiming = false;
        holdingAim = false;
        recoilActive = false;
        lowering = false;
        shotgunRaised = false;
        aimTicks = 0;
        aimHoldTicks = 0;
        recoilTicks = 0;
        lowerTicks = 0;
        shepherd.stopCombatAnimation();
        // findTarget checks isOffBiomePursuitActive on later calls to choose the pursuit lookup.
        data.beginOffBiomePursuit(player.m_20148_());
        BrineRoMod.LOGGER.info(
                "[ShepherdCombat] off_biome_pursuit_start entity={} target={} distanceSqr={} ticks={}",
                shepherd.m_19879_(),
                player.m_36316_().getName(),
                shepherd.m_20280_(player),
                data.getOffBiomePursuitTicks()
        );
        return true;
    }

    /**
     * Resolves each stored UUID to a server player and keeps those that are non-null, in this same
     * level and pass isOnlineSurvivalPlayer. Returns the one with the smallest squared distance,
     * or empty when none qualify.
     */
    private Optional<ServerPlayer> nearestKnownTargetPlayer(ServerLevel level, ShepherdWorldData data) {
        return data.getTargetPlayerUuids().stream()
                .map(playerId -> level.m_7654_().m_6846_().m_11259_(playerId))
                .filter(player -> player != null && player.m_9236_() == level)
                .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                .min(Comparator.comparingDouble(player -> player.m_20280_(shepherd)));
    }

    /**
     * Priority: chase when beyond max range, find a firing spot when blocked, back off when closer
     * than min range, otherwise hold still. Example: if the ranges were 4 and 16, a player 20
     * blocks away (400 > 256) is chased, and one 3 blocks away (9 < 16) with a clear line is
     * backed away from.
     */
    private void updateMovement(ServerPlayer player, double distanceSqr) {
        if (distanceSqr > maxShootDistanceSqr()) {
            chasePlayer(player);
        } else if (!hasShotLine(player)) {
            moveToShootingPosition(player);
        } else if (distanceSqr < minShootDistanceSqr()) {
            shepherd.backpedalAwayFrom(player, BACKPEDAL_SPEED);
        } else {
            shepherd.m_21573_().m_26573_();
        }
    }

    /**
     * The checks run in priority order and each one returns, so at most one shotgun action happens
     * per call.
     */
    private void updateShotgun(ServerPlayer player, double distanceSqr) {
        if ((distanceSqr > maxShootDistanceSqr() || !hasShotLine(player)) && shouldCancelShotgunForReposition()) {
            cancelShotgunForReposition(player, distanceSqr);
            return;
        }
        if (lowering) {
            tickLower(player);
            return;
        }
        if (aiming) {
            tickAim(player, distanceSqr);
            return;
        }
        if (holdingAim) {
            tickAimHold(player, distanceSqr);
            return;
        }
        if (recoilActive) {
            tickRecoil(player, distanceSqr);
            return;
        }
        // An empty gun that is raised is lowered first with a reload follow-up; a gun already down
        // goes straight to reloading.
        if (shepherd.getShellsLoaded() <= 0) {
            if (shotgunRaised) {
                startLower(LOWER_FOLLOW_RELOAD, "empty before reload");
            } else {
                reload(player);
            }
            return;
        }
        // A running reload goes on while no valid shot exists; once one appears, the code falls
        // through and may fire before the magazine is full.
        if (shepherd.isReloadAnimationActive() && !canShoot(player, distanceSqr)) {
            reload(player);
            return;
        }
        // With the player in punch range and melee ready, a raised gun is lowered so the punch
        // follows; with the gun down nothing is done here.
        if (distanceSqr <= punchDistanceSqr() && meleeCooldown <= 0) {
            if (shotgunRaised) {
                startLower(LOWER_FOLLOW_PUNCH, "player entered melee range before shot");
            }
            return;
        }
        if (!canShoot(player, distanceSqr)) {
            if (shotgunRaised) {
                startLower(LOWER_FOLLOW_NONE, "target left shotgun window");
            }
            return;
        }

        shepherd.m_21573_().m_26573_();
        shepherd.m_21563_().m_24960_(player, 30.0F, 30.0F);
        // A raised gun fires at once without a new aim; a lowered gun must wait for shootCooldown
        // before aiming starts.
        if (shotgunRaised) {
            startRecoilGroup(player, distanceSqr, true);
        } else if (shootCooldown <= 0) {
            startAim(player, distanceSqr);
        }
    }

    /**
     * Passes 48 to playAimFireGroupAnimation; the shot itself happens later, when tickAim reaches
     * FIRE_AT_TICKS.
     */
    private void startAim(ServerPlayer player, double distanceSqr) {
        aiming = true;
        aimTicks = 0;
        shepherd.playAimFireGroupAnimation(48);
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] aim_start entity={} target={} distanceSqr={} shells={}",
                shepherd.m_19879_(),
                player.m_36316_().getName(),
                distanceSqr,
                shepherd.getShellsLoaded()
        );
    }

    /**
     * Holds the shepherd still and facing the player on each call. On the seventh call the gun
     * counts as raised and either fires or lowers. A lower gets a reload follow-up when no shells
     * remain and none otherwise, and a missing shot line also starts a reposition.
     */
    private void tickAim(ServerPlayer player, double distanceSqr) {
        stopAndTrack(player);
        aimTicks++;
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] aim_and_hold_tick entity={} target={} tick={}/{} fireAt={} distanceSqr={} action={} actionTicks={}",
                shepherd.m_19879_(),
                player.m_36316_().getName(),
                aimTicks,
                AIM_AND_HOLD_TICKS,
                FIRE_AT_TICKS,
                distanceSqr,
                shepherd.getDebugAnimationAction(),
                shepherd.getDebugAnimationActionTicks()
        );
        if (aimTicks >= FIRE_AT_TICKS) {
            aiming = false;
            aimTicks = 0;
            shotgunRaised = true;
            if (!canShoot(player, distanceSqr) || shepherd.getShellsLoaded() <= 0) {
                startLower(shepherd.getShellsLoaded() <= 0 ? LOWER_FOLLOW_RELOAD : LOWER_FOLLOW_NONE, "aim and hold ended without valid shot");
                if (!hasShotLine(player)) {
                    moveToShootingPosition(player);
                }
            } else {
                // false keeps the aim-and-fire animation already playing instead of restarting the
                // recoil animation.
                startRecoilGroup(player, distanceSqr, false);
            }
        }
    }

    private void startAimHold(ServerPlayer player, double distanceSqr) {
        holdingAim = true;
        aimHoldTicks = 0;
        shepherd.playAimHoldAnimation(AIM_HOLD_TICKS + 4);
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] aim_hold_start entity={} target={} distanceSqr={} shells={} action={} actionTicks={}",
                shepherd.m_19879_(),
                player.m_36316_().getName(),
                distanceSqr,
                shepherd.getShellsLoaded(),
                shepherd.getDebugAnimationAction(),
                shepherd.getDebugAnimationActionTicks()
        );
    }

    private void tickAimHold(ServerPlayer player, double distanceSqr) {
        stopAndTrack(player);
        shepherd.sustainAimHoldAnimation(AIM_HOLD_TICKS + 4);
        aimHoldTicks++;
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] aim_hold_tick entity={} target={} tick={}/{} distanceSqr={} los={} action={} actionTicks={}",
                shepherd.m_19879_(),
                player.m_36316_().getName(),
                aimHoldTicks,
                AIM_HOLD_TICKS,
                distanceSqr,
                shepherd.m_142582_(player),
                shepherd.getDebugAnimationAction(),
                shepherd.getDebugAnimationActionTicks()
        );
        if (aimHoldTicks >= AIM_HOLD_TICKS) {
            holdingAim = false;
            aimHoldTicks = 0;
            if (canShoot(player, distanceSqr) && shepherd.getShellsLoaded() > 0) {
                startRecoilGroup(player, distanceSqr, true);
            } else {
                startLower(shepherd.getShellsLoaded() <= 0 ? LOWER_FOLLOW_RELOAD : LOWER_FOLLOW_NONE, "hold ended without valid shot");
            }
        }
    }

    /**
     * Fires immediately: the shepherd turns to the player, the fire sound plays and fireShotgunAt
     * runs. tickRecoil then counts RECOIL_TICKS calls before the gun is down.
     */
    private void startRecoilGroup(ServerPlayer player, double distanceSqr, boolean restartRecoilAnimation) {
        recoilActive = true;
        recoilTicks = 0;
        shepherd.faceTargetInstantly(player);
        if (restartRecoilAnimation) {
            shepherd.playFireRecoilAnimation(RECOIL_TICKS + 4);
        }
        shepherd.m_5496_(ModSounds.SHOTGUN_FIRE.get(), 1.0F, 0.9F + shepherd.m_217043_().m_188501_() * 0.2F);
        shepherd.fireShotgunAt(player);
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] recoil_group_fire entity={} target={} distanceSqr={} shellsAfter={} recoilTicks={} restartAnimation={} action={} actionTicks={}",
                shepherd.m_19879_(),
                player.m_36316_().getName(),
                distanceSqr,
                shepherd.getShellsLoaded(),
                RECOIL_TICKS,
                restartRecoilAnimation,
                shepherd.getDebugAnimationAction(),
                shepherd.getDebugAnimationActionTicks()
        );
    }

    /**
     * After the 20th call the gun is down and shootCooldown restarts from config. An empty
     * magazine also resets reloadTicks, so the coming reload starts from zero.
     */
    private void tickRecoil(ServerPlayer player, double distanceSqr) {
        stopAndTrack(player);
        recoilTicks++;
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] recoil_group_tick entity={} target={} tick={}/{} distanceSqr={} los={} shells={} action={} actionTicks={} yaw={} headYaw={}",
                shepherd.m_19879_(),
                player.m_36316_().getName(),
                recoilTicks,
                RECOIL_TICKS,
                distanceSqr,
                shepherd.m_142582_(player),
                shepherd.getShellsLoaded(),
                shepherd.getDebugAnimationAction(),
                shepherd.getDebugAnimationActionTicks(),
                shepherd.m_146908_(),
                shepherd.f_20885_
        );
        if (recoilTicks >= RECOIL_TICKS) {
            recoilTicks = 0;
            recoilActive = false;
            shotgunRaised = false;
            shootCooldown = ShepherdConfig.SHOTGUN_COOLDOWN_TICKS.get();
            if (shepherd.getShellsLoaded() <= 0) {
                reloadTicks = 0;
            }
            BrineRoMod.LOGGER.debug(
                    "[ShepherdCombat] recoil_group_done entity={} target={} shells={} cooldown={} action={} actionTicks={}",
                    shepherd.m_19879_(),
                    player.m_36316_().getName(),
                    shepherd.getShellsLoaded(),
                    shootCooldown,
                    shepherd.getDebugAnimationAction(),
                    shepherd.getDebugAnimationActionTicks()
            );
        }
    }

    /**
     * A lower that is already running is left untouched, so its first follow-up wins over later
     * requests. Example: a lower started with LOWER_FOLLOW_RELOAD keeps that follow-up even if a
     * punch lower is requested during it.
     */
    private void startLower(int followUp, String reason) {
        if (lowering) {
            return;
        }
        aiming = false;
        holdingAim = false;
        recoilActive = false;
        aimTicks = 0;
        aimHoldTicks = 0;
        recoilTicks = 0;
        lowering = true;
        lowerTicks = 0;
        lowerFollowUp = followUp;
        shepherd.playAimLowerAnimation(AIM_LOWER_TICKS + 4);
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] aim_lower_start entity={} reason={} followUp={} shells={} action={} actionTicks={}",
                shepherd.m_19879_(),
                reason,
                followUp,
                shepherd.getShellsLoaded(),
                shepherd.getDebugAnimationAction(),
                shepherd.getDebugAnimationActionTicks()
        );
    }

    /**
     * Finishes only after at least AIM_LOWER_TICKS calls and once the lower animation reports
     * inactive, whichever comes later. The flags are cleared before the follow-up runs, so reload
     * and punch take their normal paths instead of requesting another lower.
     */
    private void tickLower(ServerPlayer player) {
        stopAndTrack(player);
        lowerTicks++;
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] aim_lower_tick entity={} target={} tick={}/{} followUp={} action={} actionTicks={}",
                shepherd.m_19879_(),
                player.m_36316_().getName(),
                lowerTicks,
                AIM_LOWER_TICKS,
                lowerFollowUp,
                shepherd.getDebugAnimationAction(),
                shepherd.getDebugAnimationActionTicks()
        );
        if (lowerTicks >= AIM_LOWER_TICKS && !shepherd.isAimLowerAnimationActive()) {
            int followUp = lowerFollowUp;
            lowering = false;
            lowerTicks = 0;
            lowerFollowUp = LOWER_FOLLOW_NONE;
            shotgunRaised = false;
            shootCooldown = ShepherdConfig.SHOTGUN_COOLDOWN_TICKS.get();
            if (followUp == LOWER_FOLLOW_RELOAD) {
                reload(player);
            } else if (followUp == LOWER_FOLLOW_PUNCH && meleeCooldown <= 0) {
                punch(player);
                meleeCooldown = 20;
            }
        }
    }

    private boolean isShotgunAnimationLocked() {
        return aiming || holdingAim || recoilActive || lowering;
    }

    /**
     * Recoil and lowering are excluded, so a fired shot and a started lower always play out even
     * if the target moves out of range or behind cover.
     */
    private boolean shouldCancelShotgunForReposition() {
        return aiming || holdingAim || (shotgunRaised && !recoilActive && !lowering);
    }

    /**
     * Drops the aim or raised gun without a lower animation, then chases when the player is beyond
     * max range and otherwise looks for a firing spot. The previous flags are captured only for
     * the log.
     */
    private void cancelShotgunForReposition(ServerPlayer player, double distanceSqr) {
        boolean wasAiming = aiming;
        boolean wasHoldingAim = holdingAim;
        boolean wasShotgunRaised = shotgunRaised;
        aiming = false;
        holdingAim = false;
        shotgunRaised = false;
        aimTicks = 0;
        aimHoldTicks = 0;
        shepherd.stopCombatAnimation();
        if (distanceSqr > maxShootDistanceSqr()) {
            chasePlayer(player);
        } else {
            moveToShootingPosition(player);
        }
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] shotgun_cancel_reposition entity={} target={} distanceSqr={} maxDistanceSqr={} los={} wasAiming={} wasHoldingAim={} wasShotgunRaised={}",
                shepherd.m_19879_(),
                player.m_36316_().getName(),
                distanceSqr,
                maxShootDistanceSqr(),
                hasShotLine(player),
                wasAiming,
                wasHoldingAim,
                wasShotgunRaised
        );
    }

    /**
     * While m_26571_() stays false, a new search runs at most once every 21 calls: the counter
     * counts 20 down and the 21st call searches. When m_26571_() is true the search runs at once.
     * If no spot is found, the shepherd chases the player.
     */
    private void moveToShootingPosition(ServerPlayer player) {
        if (shootingPositionCooldown > 0 && !shepherd.m_21573_().m_26571_()) {
            shootingPositionCooldown--;
            shepherd.m_21563_().m_24960_(player, 30.0F, 30.0F);
            return;
        }

        shootingPositionCooldown = 20;
        if (shepherd.m_9236_() instanceof ServerLevel level) {
            Optional<Vec3> shootingPosition = ShepherdForestPathing.findCombatShootingPosition(level, shepherd, player);
            if (shootingPosition.isPresent()) {
                Vec3 destination = shootingPosition.get();
                shepherd.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, chaseSpeed());
            } else {
                chasePlayer(player);
            }
        }
        shepherd.m_21563_().m_24960_(player, 30.0F, 30.0F);
    }

    private void chasePlayer(ServerPlayer player) {
        shepherd.m_21573_().m_5624_(player, chaseSpeed());
        shepherd.m_21563_().m_24960_(player, 30.0F, 30.0F);
    }

    /**
     * Relentless combat raises both chase and repositioning speed from 1.35 to 1.80.
     */
    private double chaseSpeed() {
        return shepherd.isRelentlessCombat() ? RELENTLESS_CHASE_SPEED : CHASE_SPEED;
    }

    /**
     * Both range bounds are inclusive. Example: with SHOTGUN_MIN_RANGE 4, a player exactly 4
     * blocks away (16 ≥ 16) can be shot.
     */
    private boolean canShoot(ServerPlayer player, double distanceSqr) {
        return distanceSqr >= minShootDistanceSqr()
                && distanceSqr <= maxShootDistanceSqr()
                && hasShotLine(player);
    }

    /**
     * Holds one result keyed by shepherd.f_19797_ and the player's UUID, so checks within the same
     * entity tick reuse one search. A different player or a new f_19797_ value recomputes and
     * replaces the entry, and outside a ServerLevel the result is false.
     */
    private boolean hasShotLine(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        if (cachedShotLineTick == shepherd.f_19797_ && playerId.equals(cachedShotLineTarget)) {
            return cachedShotLineResult;
        }

        cachedShotLineTick = shepherd.f_19797_;
        cachedShotLineTarget = playerId;
        cachedShotLineResult = shepherd.m_9236_() instanceof ServerLevel level
                && ShepherdForestPathing.hasShotLineToPlayer(level, shepherd, player, shepherd.m_20182_());
        return cachedShotLineResult;
    }

    /**
     * Called each tick by every running shotgun phase. It keeps only the middle component of
     * m_20184_() and zeroes the other two, sets f_19812_, and turns the shepherd to face the
     * player instantly.
     */
    private void stopAndTrack(ServerPlayer player) {
        shepherd.m_21573_().m_26573_();
        Vec3 currentMotion = shepherd.m_20184_();
        shepherd.m_20334_(0.0D, currentMotion.f_82480_, 0.0D);
        shepherd.f_19812_ = true;
        shepherd.faceTargetInstantly(player);
        shepherd.m_21563_().m_24960_(player, 30.0F, 30.0F);
    }

    /**
     * A raised or busy gun is lowered first, and the reload resumes through the follow-up.
     * Otherwise each call backs away slowly and adds to reloadTicks, loading one shell every
     * SHOTGUN_RELOAD_TICKS_PER_SHELL calls. Example: with 10 per shell and two shells missing, a
     * full reload takes 20 calls.
     */
    private void reload(ServerPlayer player) {
        if (shotgunRaised || aiming || holdingAim || recoilActive || lowering) {
            startLower(LOWER_FOLLOW_RELOAD, "reload requested while raised");
            return;
        }

        if (!shepherd.isReloadAnimationActive() && shepherd.getShellsLoaded() < ShepherdConfig.SHOTGUN_MAX_SHELLS.get()) {
            shepherd.playReloadAnimation();
        }
        moveBackWhileReloading(player);
        if (shepherd.getShellsLoaded() < ShepherdConfig.SHOTGUN_MAX_SHELLS.get()) {
            reloadTicks++;
            if (reloadTicks >= ShepherdConfig.SHOTGUN_RELOAD_TICKS_PER_SHELL.get()) {
                reloadTicks = 0;
                shepherd.reloadOneShell();
            }
        } else {
            // A full magazine discards any partial progress toward the next shell.
            reloadTicks = 0;
        }
    }

    /**
     * Any shotgun phase is cut short, so the punch starts on this call.
     */
    private void punch(Player player) {
        if (shotgunRaised || aiming || holdingAim || recoilActive || lowering) {
            interruptShotgunForPunch(player, shepherd.m_20280_(player));
            return;
        }
        performPunch(player);
    }

    /**
     * Fires point-blank when m_188503_(3) returns 0 and a close shot is possible; otherwise
     * punches.
     */
    private void chooseCloseMeleeAction(ServerPlayer player, double distanceSqr) {
        if (shepherd.m_217043_().m_188503_(3) == 0 && canCloseShot(player)) {
            closeShotgun(player, distanceSqr);
        } else {
            punch(player);
        }
    }

    /**
     * Close shots skip the range window but still need a shell, an expired shot cooldown, no
     * reload animation and a clear shot line.
     */
    private boolean canCloseShot(ServerPlayer player) {
        return shepherd.getShellsLoaded() > 0
                && shootCooldown <= 0
                && !shepherd.isReloadAnimationActive()
                && hasShotLine(player);
    }

    /**
     * Fires without an aim phase. Setting meleeCooldown blocks new punch starts during the
     * following 20 calls, and any partial reload progress is dropped.
     */
    private void closeShotgun(ServerPlayer player, double distanceSqr) {
        clearPunchState();
        reloadTicks = 0;
        meleeCooldown = 20;
        stopAndTrack(player);
        startRecoilGroup(player, distanceSqr, true);
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] close_shotgun entity={} target={} distanceSqr={} shellsAfter={} action={} actionTicks={}",
                shepherd.m_19879_(),
                player.m_36316_().getName(),
                distanceSqr,
                shepherd.getShellsLoaded(),
                shepherd.getDebugAnimationAction(),
                shepherd.getDebugAnimationActionTicks()
        );
    }

    /**
     * Clears every shotgun flag, counter and pending follow-up without playing a lower, so the
     * punch starts at once; the old flags are captured only for the log.
     */
    private void interruptShotgunForPunch(Player player, double distanceSqr) {
        boolean wasAiming = aiming;
        boolean wasHoldingAim = holdingAim;
        boolean wasRecoilActive = recoilActive;
        boolean wasLowering = lowering;
        boolean wasShotgunRaised = shotgunRaised;
        aiming = false;
        holdingAim = false;
        recoilActive = false;
        lowering = false;
        shotgunRaised = false;
        aimTicks = 0;
        aimHoldTicks = 0;
        recoilTicks = 0;
        lowerTicks = 0;
        lowerFollowUp = LOWER_FOLLOW_NONE;
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] punch_interrupt_fire entity={} target={} distanceSqr={} wasAiming={} wasHoldingAim={} wasRecoilActive={} wasLowering={} wasShotgunRaised={} action={} actionTicks={}",
                shepherd.m_19879_(),
                player.m_7755_().getString(),
                distanceSqr,
                wasAiming,
                wasHoldingAim,
                wasRecoilActive,
                wasLowering,
                wasShotgunRaised,
                shepherd.getDebugAnimationAction(),
                shepherd.getDebugAnimationActionTicks()
        );
        performPunch(player);
    }

    /**
     * Only starts the punch: it records the target, resets the hit counter and sets both
     * cooldowns. Damage comes later, from tickPunch at PUNCH_HIT_TICK.
     */
    private void performPunch(Player player) {
        reloadTicks = 0;
        punchTicks = 0;
        punchDamageApplied = false;
        punchTarget = player;
        shepherd.prepareMeleePunch(player);
        shepherd.playPunchAnimation();
        meleeCooldown = 20;
        shootCooldown = ShepherdConfig.SHOTGUN_COOLDOWN_TICKS.get();
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] punch_start entity={} target={} hitTick={} action={} actionTicks={}",
                shepherd.m_19879_(),
                player.m_7755_().getString(),
                PUNCH_HIT_TICK,
                shepherd.getDebugAnimationAction(),
                shepherd.getDebugAnimationActionTicks()
        );
    }

    /**
     * Runs while the punch animation plays. It keeps the shepherd set toward the stored target, or
     * toward the fallback when none is stored, and does no setup when that target is null or fails
     * m_6084_().
     */
    private void tickPunch(Player fallbackTarget) {
        Player target = punchTarget != null ? punchTarget : fallbackTarget;
        if (target != null && target.m_6084_()) {
            shepherd.prepareMeleePunch(target);
        } else {
            shepherd.m_21573_().m_26573_();
        }

        punchTicks++;
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] punch_tick entity={} target={} tick={} hitTick={} applied={} actionTicks={}",
                shepherd.m_19879_(),
                target == null ? "none" : target.m_7755_().getString(),
                punchTicks,
                PUNCH_HIT_TICK,
                punchDamageApplied,
                shepherd.getDebugAnimationActionTicks()
        );
        // Damage is applied once, at the hit frame of the punch animation
        if (!punchDamageApplied && punchTicks >= PUNCH_HIT_TICK) {
            // The flag is set before the range check, so a missed punch is not retried later in
            // the same animation.
            punchDamageApplied = true;
            applyPunchHitIfInRange(target);
        }
    }

    /**
     * Range is checked again at the hit frame, so a player who leaves punch range before the
     * fourth call takes no damage. A hit applies the same damage, sound and knockback as the
     * revenge punch.
     */
    private void applyPunchHitIfInRange(Player target) {
        if (target == null || !target.m_6084_()) {
            BrineRoMod.LOGGER.debug(
                    "[ShepherdCombat] punch_miss entity={} reason=no_valid_target",
                    shepherd.m_19879_()
            );
            return;
        }

        double distanceSqr = shepherd.m_20280_(target);
        if (distanceSqr > punchDistanceSqr()) {
            BrineRoMod.LOGGER.debug(
                    "[ShepherdCombat] punch_miss entity={} target={} reason=out_of_range distanceSqr={} maxDistanceSqr={}",
                    shepherd.m_19879_(),
                    target.m_7755_().getString(),
                    distanceSqr,
                    punchDistanceSqr()
            );
            return;
        }

        target.m_6469_(shepherd.m_269291_().m_269333_(shepherd), ShepherdConfig.PUNCH_DAMAGE.get().floatValue());
        shepherd.m_5496_(ModSounds.PUNCH.get(), 1.0F, 1.0F);
        Vec3 knockback = target.m_20182_().m_82546_(shepherd.m_20182_()).m_82541_().m_82490_(ShepherdConfig.PUNCH_KNOCKBACK.get());
        target.m_5997_(knockback.f_82479_, 0.35D, knockback.f_82481_);
        target.f_19864_ = true;
        BrineRoMod.LOGGER.debug(
                "[ShepherdCombat] punch_hit entity={} target={} distanceSqr={} tick={}",
                shepherd.m_19879_(),
                target.m_7755_().getString(),
                distanceSqr,
                punchTicks
        );
    }

    /**
     * Runs on every call where no punch animation is active, so the next punch starts with a fresh
     * counter and target.
     */
    private void clearPunchState() {
        punchTicks = 0;
        punchDamageApplied = false;
        punchTarget = null;
    }

    private void moveBackWhileReloading(ServerPlayer player) {
        shepherd.backpedalAwayFrom(player, RELOAD_BACKPEDAL_SPEED);
    }

    /**
     * Squared limits are compared directly with squared distances. Example: SHOTGUN_MAX_RANGE 16
     * gives 256.
     */
    private static double minShootDistanceSqr() {
        return ShepherdConfig.SHOTGUN_MIN_RANGE.get() * ShepherdConfig.SHOTGUN_MIN_RANGE.get();
    }

    private static double maxShootDistanceSqr() {
        return ShepherdConfig.SHOTGUN_MAX_RANGE.get() * ShepherdConfig.SHOTGUN_MAX_RANGE.get();
    }

    private static double punchDistanceSqr() {
        return ShepherdConfig.PUNCH_RANGE.get() * ShepherdConfig.PUNCH_RANGE.get();
    }
}
