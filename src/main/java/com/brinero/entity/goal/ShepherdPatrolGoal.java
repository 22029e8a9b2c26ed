/*
 * Drives a shepherd during the PATROL phase on the server: it fights the nearest non-player living
 * target within 32 blocks with a shotgun and punches, or flees once a player spots it. Each tick
 * checks, in order, a spotted player or active retreat, no target, a punch animation in progress,
 * a melee action in punch range, an aim or recoil in progress, and only then movement plus the
 * shotgun steps. The shotgun runs aim, then recoil with the shot, then cooldown, and reloads when
 * empty; every timer is a field advanced once per tick. A retreat ends by removing the shepherd
 * and its linked Renav after 60 unseen ticks.
 */
package com.brinero.entity.goal;

import com.brinero.config.ShepherdConfig;
import com.brinero.entity.RenavEntity;
import com.brinero.entity.ShepherdEntity;
import com.brinero.registry.ModSounds;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdTargeting;
import com.brinero.world.ShepherdWorldData;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ShepherdPatrolGoal extends Goal {
    /**
     * Compared against squared distances, so this is a 32-block radius.
     */
    private static final double TARGET_RANGE_SQR = 32.0 * 32.0;
    private static final double CHASE_SPEED = 1.35;
    private static final double BACKPEDAL_SPEED = 0.11;
    private static final double RELOAD_BACKPEDAL_SPEED = 0.07;
    private static final int AIM_ANIMATION_TICKS = 10;
    private static final int AIM_HOLD_TICKS = 10;
    private static final int FIRE_ADVANCE_TICKS = 13;
    /**
     * With 10 - 3 the shot is decided on the seventh aim tick, counted from the tick after the aim
     * starts.
     */
    private static final int FIRE_AT_TICKS = AIM_ANIMATION_TICKS - 3;
    private static final int RECOIL_TICKS = 20;
    private static final int PUNCH_HIT_TICK = 4;
    private static final double RETREAT_DISTANCE = 18.0;
    private static final double RETREAT_SPEED = 1.75;
    private static final double PATROL_ALERT_RANGE_SQR = 32.0 * 32.0;
    /**
     * Inside 16 blocks any survival player counts as seeing the patrol, whether or not it has line
     * of sight.
     */
    private static final double PATROL_CLOSE_ALERT_RANGE_SQR = 16.0 * 16.0;
    private static final int RETREAT_UNSEEN_TICKS = 60;

    private final ShepherdEntity shepherd;
    /**
     * Both cooldowns shrink by one at the very start of every tick, before any decision reads
     * them.
     */
    private int shootCooldown;
    private int meleeCooldown;
    private int reloadTicks;
    private int aimTicks;
    private int recoilTicks;
    private int punchTicks;
    private int retreatUnseenTicks;
    private int retreatRepathCooldown;
    private int stuckTicks;
    private boolean aiming;
    private boolean recoilActive;
    /**
     * Latches true once a retreat starts and is not cleared here; the shepherd is removed when the
     * retreat ends, so retreating continues every tick until then.
     */
    private boolean patrolRetreating;
    private boolean punchDamageApplied;
    private LivingEntity punchTarget;
    /**
     * Position from the previous call, used to count ticks without real movement during the
     * retreat.
     */
    private Vec3 lastPosition = Vec3.f_82478_;

    public ShepherdPatrolGoal(ShepherdEntity shepherd) {
        this.shepherd = shepherd;
        // Claims movement, looking and targeting so other goals using these flags don't run
        // alongside it.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
    }

    public boolean m_8036_() {
        // Runs only while the shepherd's phase is PATROL and it is in a server level; the continue
        // check reuses this, so a phase change ends the goal.
        return this.shepherd.getShepherdPhase() == ShepherdPhase.PATROL && this.shepherd.m_9236_() instanceof ServerLevel;
    }

    public boolean m_8045_() {
        return this.m_8036_();
    }

    public void m_8037_() {
        if (this.shootCooldown > 0) {
            this.shootCooldown--;
        }
        if (this.meleeCooldown > 0) {
            this.meleeCooldown--;
        }
        ServerLevel level = (ServerLevel)this.shepherd.m_9236_();
        Optional<ServerPlayer> spottedPlayer = this.spottedPlayer(level);
        // The local flag keeps the retreat going after the player is no longer spotted, and the
        // shepherd's own flag lets a retreat started elsewhere take over.
        if (spottedPlayer.isPresent() || this.patrolRetreating || this.shepherd.isPatrolRetreating()) {
            this.clearCombatState();
            this.tickPatrolRetreat(level, spottedPlayer);
            return;
        }
        Optional<LivingEntity> target = this.nearestPatrolTarget(level);
        if (target.isEmpty()) {
            this.clearCombatState();
            // With nothing to fight the shepherd drops its path and stands still.
            this.shepherd.m_21573_().m_26573_();
            return;
        }
        LivingEntity entity = target.get();
        this.shepherd.m_21563_().m_24960_(entity, 30.0f, 30.0f);
        double distanceSqr = this.shepherd.m_20280_(entity);
        // An ongoing punch takes priority so it lands on its fourth tick even if the target drifts
        // away; the hit itself rechecks range.
        if (this.shepherd.isPunchAnimationActive()) {
            this.tickPunch(entity);
            return;
        }
        // Melee is tried whenever the target is within punch range and the melee cooldown has run
        // out; any pending aim or recoil is dropped first.
        if (distanceSqr <= punchDistanceSqr() && this.meleeCooldown <= 0) {
            this.cancelShotgun();
            this.chooseCloseMeleeAction(entity, distanceSqr);
            return;
        }
        // While aiming or in recoil the shepherd stays planted and facing the target instead of
        // moving.
        if (this.aiming || this.recoilActive) {
            this.stopAndTrack(entity);
            this.updateShotgun(entity, distanceSqr);
            return;
        }
        this.updateMovement(entity, distanceSqr);
        this.updateShotgun(entity, distanceSqr);
    }

    private Optional<LivingEntity> nearestPatrolTarget(ServerLevel level) {
        // The box query is inflated 32 blocks on each side, and the squared-distance filter trims
        // its corners to a 32-block sphere; players, shepherds, Renav entities, dead entities and
        // anything in fluid are skipped, and the closest remaining one wins.
        return level.m_6443_(LivingEntity.class, this.shepherd.m_20191_().m_82400_(32.0), entity -> entity != this.shepherd && entity.m_6084_() && !isWaterTarget(level, entity) && !(entity instanceof Player) && !(entity instanceof ShepherdEntity) && !(entity instanceof RenavEntity)).stream().filter(entity -> entity.m_20280_(this.shepherd) <= TARGET_RANGE_SQR).min(Comparator.comparingDouble(entity -> entity.m_20280_(this.shepherd)));
    }

    private static boolean isWaterTarget(ServerLevel level, LivingEntity entity) {
        BlockPos feet = entity.m_20183_();
        BlockPos eyes = BlockPos.m_274561_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
        // A target counts when it reports being in water or when the fluid at its feet block or
        // eye-height block is not empty, so a swimmer with only its head above water still counts.
        return entity.m_20072_() || !level.m_6425_(feet).m_76178_() || !level.m_6425_(eyes).m_76178_();
    }

    private void updateMovement(LivingEntity target, double distanceSqr) {
        // Beyond maximum shotgun range or without a clear line the shepherd closes in; inside
        // minimum range it backs off slowly; otherwise it holds position to shoot.
        if (distanceSqr > maxShootDistanceSqr()) {
            this.chase(target);
        } else if (!this.hasShotLine(target)) {
            this.chase(target);
        } else if (distanceSqr < minShootDistanceSqr()) {
            this.shepherd.backpedalAwayFrom(target, BACKPEDAL_SPEED);
        } else {
            this.stopAndTrack(target);
        }
    }

    /**
     * Recoil and aim are checked before ammunition so a shot already under way completes; reload
     * is reached only with no shells, and a new aim needs range, line and an expired cooldown.
     */
    private void updateShotgun(LivingEntity target, double distanceSqr) {
        if (this.recoilActive) {
            this.tickRecoil(target);
            return;
        }
        if (this.aiming) {
            this.tickAim(target, distanceSqr);
            return;
        }
        if (this.shepherd.getShellsLoaded() <= 0) {
            this.reload(target);
            return;
        }
        if (this.canShoot(target, distanceSqr) && this.shootCooldown <= 0) {
            this.startAim(target);
        }
    }

    private void startAim(LivingEntity target) {
        this.aiming = true;
        this.aimTicks = 0;
        this.stopAndTrack(target);
        this.shepherd.playAimFireGroupAnimation(48);
    }

    private void tickAim(LivingEntity target, double distanceSqr) {
        this.stopAndTrack(target);
        ++this.aimTicks;
        // Earlier calls only keep the shepherd still and facing the target.
        if (this.aimTicks < FIRE_AT_TICKS) {
            return;
        }
        this.aiming = false;
        this.aimTicks = 0;
        // Range, line and shells are rechecked at the moment of firing, so a target that left the
        // window cancels the animation and no shot is fired.
        if (this.canShoot(target, distanceSqr) && this.shepherd.getShellsLoaded() > 0) {
            this.startRecoilAndFire(target);
        } else {
            this.shepherd.stopCombatAnimation();
        }
    }

    private void startRecoilAndFire(LivingEntity target) {
        this.recoilActive = true;
        this.recoilTicks = 0;
        this.stopAndTrack(target);
        // Pitch varies randomly between 0.9 and 1.1 for each shot.
        this.shepherd.m_5496_(ModSounds.SHOTGUN_FIRE.get(), 1.0f, 0.9f + this.shepherd.m_217043_().m_188501_() * 0.2f);
        this.shepherd.fireShotgunAt(target);
    }

    private void chooseCloseMeleeAction(LivingEntity target, double distanceSqr) {
        // When the roll comes up 0 and a shot is possible, the shepherd fires point-blank instead
        // of punching. It still sets a melee cooldown that outlasts the recoil, so it doesn't retry
        // next tick and the recoil ends with its shotgun cooldown before the next close action.
        if (this.shepherd.m_217043_().m_188503_(3) == 0 && this.canCloseShot(target)) {
            // Clearing reload progress makes any partly counted shell start again from zero later.
            this.reloadTicks = 0;
            this.meleeCooldown = RECOIL_TICKS + 1;
            this.startRecoilAndFire(target);
            return;
        }
        this.startPunch(target);
    }

    private boolean canCloseShot(LivingEntity target) {
        return this.shepherd.getShellsLoaded() > 0 && this.shootCooldown <= 0 && !this.shepherd.isReloadAnimationActive() && this.hasShotLine(target);
    }

    private void tickRecoil(LivingEntity target) {
        this.stopAndTrack(target);
        ++this.recoilTicks;
        // The configured shotgun cooldown starts only when recoil ends, so the gap between shots
        // is cooldown plus 20 recoil ticks plus 7 aim ticks; a cooldown of 40 gives about 67
        // ticks.
        if (this.recoilTicks < RECOIL_TICKS) {
            return;
        }
        this.recoilTicks = 0;
        this.recoilActive = false;
        this.shootCooldown = ShepherdConfig.SHOTGUN_COOLDOWN_TICKS.get();
        // An empty gun starts its reload count from zero.
        if (this.shepherd.getShellsLoaded() <= 0) {
            this.reloadTicks = 0;
        }
    }

    private void reload(LivingEntity target) {
        // The animation is started only when it isn't already playing and the gun isn't full, so
        // repeated calls don't restart it every tick.
        if (!this.shepherd.isReloadAnimationActive() && this.shepherd.getShellsLoaded() < ShepherdConfig.SHOTGUN_MAX_SHELLS.get()) {
            this.shepherd.playReloadAnimation();
        }
        this.shepherd.backpedalAwayFrom(target, RELOAD_BACKPEDAL_SPEED);
        if (this.shepherd.getShellsLoaded() >= ShepherdConfig.SHOTGUN_MAX_SHELLS.get()) {
            this.reloadTicks = 0;
            return;
        }
        ++this.reloadTicks;
        // One shell is added each time the counter reaches the configured ticks per shell; at 20,
        // the first shell comes on the twentieth call. This runs only while no shell is loaded, so
        // once shells are above zero the next call moves on to aiming.
        if (this.reloadTicks >= ShepherdConfig.SHOTGUN_RELOAD_TICKS_PER_SHELL.get()) {
            this.reloadTicks = 0;
            this.shepherd.reloadOneShell();
        }
    }

    private void startPunch(LivingEntity target) {
        this.reloadTicks = 0;
        this.punchTicks = 0;
        this.punchDamageApplied = false;
        this.punchTarget = target;
        this.shepherd.prepareMeleePunch(target);
        this.shepherd.playPunchAnimation();
        // Twenty ticks between melee actions, and the shotgun cooldown is reset too so the
        // shepherd doesn't shoot right after punching.
        this.meleeCooldown = 20;
        this.shootCooldown = ShepherdConfig.SHOTGUN_COOLDOWN_TICKS.get();
    }

    private void tickPunch(LivingEntity fallbackTarget) {
        // The punch stays on the entity chosen when it started; the current nearest target is used
        // only if none was stored.
        LivingEntity target = this.punchTarget != null ? this.punchTarget : fallbackTarget;
        if (target != null && target.m_6084_()) {
            this.shepherd.prepareMeleePunch(target);
        } else {
            this.shepherd.m_21573_().m_26573_();
        }
        ++this.punchTicks;
        // Damage is applied once, on the fourth call; later calls only refresh the punch
        // preparation until the shepherd reports the animation finished.
        if (this.punchDamageApplied || this.punchTicks < PUNCH_HIT_TICK) {
            return;
        }
        this.punchDamageApplied = true;
        this.applyPunchHit(target);
    }

    private void applyPunchHit(LivingEntity target) {
        // Range is checked again at impact, so a target that stepped away after the swing began
        // takes no damage.
        if (target == null || !target.m_6084_() || this.shepherd.m_20280_(target) > punchDistanceSqr()) {
            return;
        }
        target.m_6469_(this.shepherd.m_269291_().m_269333_(this.shepherd), ShepherdConfig.PUNCH_DAMAGE.get().floatValue());
        this.shepherd.m_5496_(ModSounds.PUNCH.get(), 1.0f, 1.0f);
        // Knockback points from shepherd to target, scaled by the configured strength; only its x
        // and z parts are used, with a fixed upward push of 0.35.
        Vec3 knockback = target.m_20182_().m_82546_(this.shepherd.m_20182_()).m_82541_().m_82490_(ShepherdConfig.PUNCH_KNOCKBACK.get());
        target.m_5997_(knockback.f_82479_, 0.35, knockback.f_82481_);
        target.f_19864_ = true;
    }

    private void chase(LivingEntity target) {
        this.shepherd.m_21573_().m_5624_(target, CHASE_SPEED);
        this.shepherd.m_21563_().m_24960_(target, 30.0f, 30.0f);
    }

    private void stopAndTrack(LivingEntity target) {
        // Stopping navigation alone leaves momentum, so horizontal velocity is zeroed while
        // vertical motion is kept so falling still works; the flag set afterwards marks the
        // velocity change.
        this.shepherd.m_21573_().m_26573_();
        Vec3 currentMotion = this.shepherd.m_20184_();
        this.shepherd.m_20334_(0.0, currentMotion.f_82480_, 0.0);
        this.shepherd.f_19812_ = true;
        this.shepherd.faceTargetInstantly(target);
        this.shepherd.m_21563_().m_24960_(target, 30.0f, 30.0f);
    }

    private boolean canShoot(LivingEntity target, double distanceSqr) {
        return distanceSqr >= minShootDistanceSqr() && distanceSqr <= maxShootDistanceSqr() && this.hasShotLine(target);
    }

    private boolean hasShotLine(LivingEntity target) {
        if (!(this.shepherd.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        ServerLevel level = (ServerLevel)this.shepherd.m_9236_();
        Vec3 start = this.shepherd.m_146892_();
        Vec3 end = target.m_146892_();
        // The ray runs eye to eye, stops at block collision shapes and ignores fluids.
        HitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.shepherd));
        // A hit still counts as clear when it lies at or beyond the target's squared eye distance
        // minus 0.25; for a target 10 blocks away that means a hit at squared distance 99.75 or
        // more, about 9.99 blocks.
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(start) >= end.m_82557_(start) - 0.25;
    }

    /**
     * Unlike the full reset below, this keeps reload progress and punch state, since it runs just
     * before a melee action.
     */
    private void cancelShotgun() {
        this.aiming = false;
        this.recoilActive = false;
        this.aimTicks = 0;
        this.recoilTicks = 0;
        this.shepherd.stopCombatAnimation();
    }

    /**
     * Full reset used when retreating or when no target exists, including the stored punch target
     * and reload count.
     */
    private void clearCombatState() {
        this.aiming = false;
        this.recoilActive = false;
        this.punchDamageApplied = false;
        this.punchTarget = null;
        this.aimTicks = 0;
        this.recoilTicks = 0;
        this.punchTicks = 0;
        this.reloadTicks = 0;
        this.shepherd.stopCombatAnimation();
    }

    private Optional<ServerPlayer> spottedPlayer(ServerLevel level) {
        ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
        // Only online survival players count; when a target forest is set they must also stand in
        // it, and they must see the patrol by the rules of isPatrolSeenBy. The closest such player
        // is returned.
        return level.m_6907_().stream().filter(ShepherdTargeting::isOnlineSurvivalPlayer).filter(player -> !data.hasTargetForest() || data.isTargetForest(ShepherdEntity.biomeIdAt(level, player.m_20183_()), player.m_20183_())).filter(this::isPatrolSeenBy).min(Comparator.comparingDouble(player -> player.m_20280_(this.shepherd)));
    }

    private Optional<ServerPlayer> nearestPlayer(ServerLevel level) {
        // Ignores the forest and sight rules, so a retreat keeps fleeing a player even after
        // losing sight of them.
        return level.m_6907_().stream().filter(ShepherdTargeting::isOnlineSurvivalPlayer).min(Comparator.comparingDouble(player -> player.m_20280_(this.shepherd)));
    }

    private void tickPatrolRetreat(ServerLevel level, Optional<ServerPlayer> newlySpottedPlayer) {
        // Setup runs once per retreat; the spotted sound plays only when this goal started the
        // retreat, not when the shepherd's flag was already set elsewhere.
        if (!this.patrolRetreating) {
            boolean externallyTriggered = this.shepherd.isPatrolRetreating();
            this.patrolRetreating = true;
            this.retreatUnseenTicks = 0;
            this.retreatRepathCooldown = 0;
            this.stuckTicks = 0;
            this.lastPosition = this.shepherd.m_20182_();
            this.shepherd.setPatrolRetreating(true);
            if (!externallyTriggered) {
                this.shepherd.m_5496_(ModSounds.SPOTTED.get(), 1.0f, 1.0f);
            }
            // The linked Renav is told to retreat only when a player spotted the patrol, not for a
            // retreat started from the shepherd's flag.
            newlySpottedPlayer.ifPresent(player -> this.triggerRenavRetreat(level, player));
        }
        ServerPlayer nearest = newlySpottedPlayer.or(() -> this.nearestPlayer(level)).orElse(null);
        if (nearest != null) {
            this.moveAwayFromPlayer(level, nearest);
        } else {
            this.shepherd.m_21573_().m_26573_();
        }
        // The unseen counter resets whenever any survival player sees the shepherd, so only 60
        // unseen ticks in a row end the retreat.
        boolean visibleToAnyPlayer = level.m_6907_().stream().filter(ShepherdTargeting::isOnlineSurvivalPlayer).anyMatch(this::isPatrolSeenBy);
        this.retreatUnseenTicks = visibleToAnyPlayer ? 0 : this.retreatUnseenTicks + 1;
        if (this.retreatUnseenTicks >= RETREAT_UNSEEN_TICKS) {
            this.shepherd.m_5496_(ModSounds.DESPAWN.get(), 1.0f, 1.0f);
            this.shepherd.setPatrolRetreating(false);
            ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
            // The linked Renav is looked up by its stored id and removed along with the shepherd
            // if an entity with that id is found and is a Renav.
            data.getRenavUuid().map(level::m_8791_).filter(RenavEntity.class::isInstance).map(RenavEntity.class::cast).ifPresent(Entity::m_146870_);
            data.finishPatrolAfterSpottedRetreat();
            this.shepherd.m_146870_();
        }
    }

    private void moveAwayFromPlayer(ServerLevel level, ServerPlayer player) {
        this.updateStuckState();
        // Forty ticks without real movement forces a new path at once, skipping the repath
        // cooldown, and resets the stuck count.
        boolean forceRepath = this.stuckTicks >= 40;
        if (this.retreatRepathCooldown > 0 && !forceRepath) {
            --this.retreatRepathCooldown;
            this.shepherd.m_21563_().m_24960_(player, 30.0f, 30.0f);
            return;
        }
        // Paths are recomputed on every 13th call: 12 cooldown calls return early, then a new
        // destination is sought, first a retreat destination with distance 18, then an emergency
        // one; if both fail the current path is kept.
        this.retreatRepathCooldown = 12;
        if (forceRepath) {
            this.stuckTicks = 0;
        }
        ShepherdForestPathing.findRetreatDestination(level, this.shepherd, player, RETREAT_DISTANCE).or(() -> ShepherdForestPathing.findEmergencyAwayDestination(level, this.shepherd, player)).ifPresent(destination -> this.shepherd.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, RETREAT_SPEED));
        this.shepherd.m_21563_().m_24960_(player, 30.0f, 30.0f);
    }

    private void updateStuckState() {
        Vec3 current = this.shepherd.m_20182_();
        // Moving less than 0.05 blocks since the last call (0.0025 squared) counts as a stuck
        // tick; any larger move resets the count.
        if (current.m_82557_(this.lastPosition) < 0.0025) {
            ++this.stuckTicks;
        } else {
            this.stuckTicks = 0;
        }
        this.lastPosition = current;
    }

    private void triggerRenavRetreat(ServerLevel level, ServerPlayer player) {
        ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
        data.getRenavUuid().map(level::m_8791_).filter(RenavEntity.class::isInstance).map(RenavEntity.class::cast).ifPresent(renav -> renav.startPatrolRetreat(player));
    }

    private boolean isPatrolSeenBy(ServerPlayer player) {
        double distanceSqr = player.m_20280_(this.shepherd);
        // Beyond 32 blocks a player never sees the patrol; within 16 they always do; in between,
        // the shepherd's own spotted check or the player's line of sight decides.
        if (distanceSqr > PATROL_ALERT_RANGE_SQR) {
            return false;
        }
        return distanceSqr <= PATROL_CLOSE_ALERT_RANGE_SQR || this.shepherd.isSpottedBy(player) || player.m_142582_(this.shepherd);
    }

    private static double minShootDistanceSqr() {
        // Range settings are squared so they compare directly with squared distances.
        return ShepherdConfig.SHOTGUN_MIN_RANGE.get() * ShepherdConfig.SHOTGUN_MIN_RANGE.get();
    }

    private static double maxShootDistanceSqr() {
        return ShepherdConfig.SHOTGUN_MAX_RANGE.get() * ShepherdConfig.SHOTGUN_MAX_RANGE.get();
    }

    private static double punchDistanceSqr() {
        return ShepherdConfig.PUNCH_RANGE.get() * ShepherdConfig.PUNCH_RANGE.get();
    }
}
