/*
 * The shepherd mob, a pathfinding entity animated through GeckoLib, whose phase, current animation
 * action and its countdown, backpedal and idle-snap counters, and death, relentless and
 * patrol-retreat flags live in synced entity data so that selectAnimation can read them on the
 * client. The goals registered in m_8099_ drive the fight by calling the play*Animation,
 * backpedal, facing and fireShotgunAt methods. The server tick counts those counters down, plays
 * breath and step sounds, and starts combat for a hand-spawned shepherd still in NONE once a
 * survival player comes within 24 blocks. Damage either stacks flee hits or pushes the shepherd,
 * or the world state, into combat. Death is deferred: m_6667_ starts a 25-tick death action,
 * m_6153_ advances it, and finalizeShepherdDeath drops a diary, reports the kill to
 * ShepherdWorldData and removes the entity.
 */
package com.brinero.entity;

import com.brinero.BrineRoMod;
import com.brinero.config.ShepherdConfig;
import com.brinero.entity.goal.ShepherdCombatGoal;
import com.brinero.entity.goal.ShepherdFleeGoal;
import com.brinero.entity.goal.ShepherdObserveGoal;
import com.brinero.entity.goal.ShepherdPatrolGoal;
import com.brinero.entity.goal.ShepherdRetreatGoal;
import com.brinero.entity.goal.ShepherdStareGoal;
import com.brinero.item.ShepherdDiaries;
import com.brinero.registry.ModDamageTypes;
import com.brinero.registry.ModSounds;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdServerEvents;
import com.brinero.world.ShepherdTargeting;
import com.brinero.world.ShepherdWorldData;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ShepherdEntity extends PathfinderMob implements GeoEntity {
    /**
     * Holds the phase as its enum name so both sides can read it. readPhase turns any name that is
     * not a ShepherdPhase constant into NONE.
     */
    private static final EntityDataAccessor<String> DATA_PHASE = SynchedEntityData.m_135353_(ShepherdEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Key of the action animation now playing, or NO_ACTION. selectAnimation maps it through
     * animationForAction, and it is treated as playing only while DATA_ACTION_TICKS is above 0.
     */
    private static final EntityDataAccessor<String> DATA_ACTION = SynchedEntityData.m_135353_(ShepherdEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Ticks left on the current action. tickAnimationState lowers it by one each server tick, and
     * the action key is cleared on the tick after it reaches 0.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_TICKS = SynchedEntityData.m_135353_(ShepherdEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Set to 5 by markBackpedaling. While it stays above 0 the walk animation overrides the
     * phase-based choice, so the backpedal look lasts 5 ticks past the last call.
     */
    private static final EntityDataAccessor<Integer> DATA_BACKPEDAL_TICKS = SynchedEntityData.m_135353_(ShepherdEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Set to 4 when an aim-lower action ends. While it stays above 0 the idle animations start
     * with a transition of 0, so the pose snaps out of the lowered aim without blending.
     */
    private static final EntityDataAccessor<Integer> DATA_IDLE_SNAP_TICKS = SynchedEntityData.m_135353_(ShepherdEntity.class, EntityDataSerializers.f_135028_);
    /**
     * True from the first death call until finalizeShepherdDeath. It forces the death animation on
     * the client and keeps tickAnimationState from expiring the death action.
     */
    private static final EntityDataAccessor<Boolean> DATA_DEATH_ANIMATING = SynchedEntityData.m_135353_(ShepherdEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_RELENTLESS_COMBAT = SynchedEntityData.m_135353_(ShepherdEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_PATROL_RETREATING = SynchedEntityData.m_135353_(ShepherdEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Marks that no action is playing. tickAnimationState compares against it to decide whether an
     * ended action still needs clearing.
     */
    private static final String NO_ACTION = "";
    /**
     * These keys double as the animation names played by the RawAnimations below. Each one must
     * also have a case in animationForAction, or it never shows while its ticks run.
     */
    private static final String ACTION_AIM = "action.aim";
    private static final String ACTION_AIM_HOLD = "action.aim_hold";
    private static final String ACTION_AIM_AND_HOLD = "action.aim_and_hold";
    private static final String ACTION_AIM_FIRE_GROUP = "action.aim_fire_group";
    private static final String ACTION_AIM_LOWER = "action.aim_lower";
    private static final String ACTION_SHOOT = "action.shoot";
    private static final String ACTION_FIRE_RECOIL = "action.fire_recoil";
    private static final String ACTION_FIRE_SEQUENCE = "action.fire_sequence";
    private static final String ACTION_PUNCH1 = "action.punch1";
    private static final String ACTION_PUNCH2 = "action.punch2";
    /**
     * The key is the stare clip, but playReloadAnimation is its only caller, so a reload shows the
     * stare taunt.
     */
    private static final String ACTION_TAUNT_STARE = "action.stare";
    private static final String ACTION_DEATH = "misc.death";
    /**
     * Minimum action lengths in ticks. Several play methods pass the caller's value through
     * Math.max against these, so a shorter request is stretched to the clip length.
     */
    private static final int AIM_ANIMATION_TICKS = 10;
    private static final int AIM_HOLD_ANIMATION_TICKS = 20;
    private static final int AIM_LOWER_ANIMATION_TICKS = 10;
    private static final int SHOOT_ANIMATION_TICKS = 20;
    private static final int AIM_FIRE_GROUP_ANIMATION_TICKS = 50;
    private static final int FIRE_SEQUENCE_ANIMATION_TICKS = 30;
    private static final int PUNCH_ANIMATION_TICKS = 9;
    private static final int RELOAD_ANIMATION_TICKS = 160;
    private static final int DEATH_ANIMATION_TICKS = 25;
    /**
     * 80 ticks is four seconds at the usual 20 ticks per second.
     */
    private static final int BREATH_SOUND_INTERVAL_TICKS = 80;
    /**
     * Kept squared so it can be compared directly with squared entity distances: 24 × 24 = 576.
     */
    private static final double MANUAL_TEST_AGGRO_RANGE_SQR = 24.0D * 24.0D;
    /**
     * Spacing of trail particles along a pellet's path. A 9-block trace gives 9 / 0.75 = 12
     * points.
     */
    private static final double SHOTGUN_TRAIL_STEP = 0.75D;
    /**
     * Muzzle height relative to the eye position; fireShotgunAt also moves the muzzle 0.9 blocks
     * along the shot direction.
     */
    private static final double SHOTGUN_MUZZLE_Y_OFFSET = -0.5625D;
    /**
     * Locomotion and idle clips loop. Most action clips play once and then hold their last frame
     * until the action is cleared.
     */
    private static final RawAnimation WALK_SLOW_ANIMATION = RawAnimation.begin()
            .thenLoop("move.walk1");
    private static final RawAnimation WALK_ANIMATION = RawAnimation.begin()
            .thenLoop("move.walk2");
    private static final RawAnimation RUN_ANIMATION = RawAnimation.begin()
            .thenLoop("move.run");
    private static final RawAnimation STARE_ANIMATION = RawAnimation.begin()
            .thenLoop("misc.stare");
    private static final RawAnimation DEATH_ANIMATION = RawAnimation.begin()
            .thenPlayAndHold(ACTION_DEATH);
    private static final RawAnimation AIM_ANIMATION = RawAnimation.begin()
            .thenPlayAndHold(ACTION_AIM);
    private static final RawAnimation AIM_HOLD_ANIMATION = RawAnimation.begin()
            .thenLoop(ACTION_AIM_HOLD);
    private static final RawAnimation AIM_AND_HOLD_ANIMATION = RawAnimation.begin()
            .thenPlayAndHold(ACTION_AIM_AND_HOLD);
    private static final RawAnimation AIM_FIRE_GROUP_ANIMATION = RawAnimation.begin()
            .thenPlayAndHold(ACTION_AIM_FIRE_GROUP);
    private static final RawAnimation AIM_LOWER_ANIMATION = RawAnimation.begin()
            .thenPlayAndHold(ACTION_AIM_LOWER);
    private static final RawAnimation SHOOT_ANIMATION = RawAnimation.begin()
            .thenPlay(ACTION_SHOOT);
    private static final RawAnimation FIRE_RECOIL_ANIMATION = RawAnimation.begin()
            .thenPlayAndHold(ACTION_FIRE_RECOIL);
    private static final RawAnimation FIRE_SEQUENCE_ANIMATION = RawAnimation.begin()
            .thenPlay(ACTION_FIRE_SEQUENCE);
    private static final RawAnimation PUNCH1_ANIMATION = RawAnimation.begin()
            .thenPlayAndHold(ACTION_PUNCH1);
    private static final RawAnimation PUNCH2_ANIMATION = RawAnimation.begin()
            .thenPlayAndHold(ACTION_PUNCH2);
    private static final RawAnimation TAUNT_STARE_ANIMATION = RawAnimation.begin()
            .thenLoop(ACTION_TAUNT_STARE);
    /**
     * Per-entity animation state that GeckoLib reads through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Server-side copy of the phase, kept equal to DATA_PHASE by setShepherdPhase. m_7380_ saves
     * this field, while getShepherdPhase reads the synced value instead.
     */
    private ShepherdPhase shepherdPhase = ShepherdPhase.NONE;
    /**
     * Shells left in the shotgun. fireShotgunAt uses one per shot and refuses at 0, and
     * reloadOneShell adds one up to the configured maximum.
     */
    private int shellsLoaded = 8;
    /**
     * Counts player hits taken while in FLEE. m_6469_ stops adding once it reaches
     * ShepherdConfig.MAX_HIT_STACKS.
     */
    private int fleeHitStacks;
    /**
     * Starts at 1200, sixty seconds at 20 ticks per second, so a new shepherd looks as if it has
     * not been hit for a long time. m_6469_ resets it to 0 and m_8119_ adds one per server tick.
     */
    private int ticksSinceLastDamage = 20 * 60;
    /**
     * Set for spawn-egg and command spawns. It lets tryManualTestAggro start combat even when the
     * world data already has a target forest.
     */
    private boolean manualTestSpawn;
    @Nullable
    private DamageSource pendingDeathSource;
    /**
     * Death state. started blocks repeated death calls, deathTicks counts toward
     * DEATH_ANIMATION_TICKS, and finalized stops the removal from running twice.
     */
    private int shepherdDeathTicks;
    private boolean shepherdDeathStarted;
    private boolean shepherdDeathFinalized;
    /**
     * Countdowns before the next step or breath sound may play.
     */
    private int stepSoundCooldown;
    private int breathSoundCooldown;

    /**
     * The -1 given to WATER and WATER_BORDER marks those path types as blocked for the pathfinder,
     * so navigation routes never go into or along water.
     */
    public ShepherdEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        this.m_21441_(BlockPathTypes.WATER, -1.0F);
        this.m_21441_(BlockPathTypes.WATER_BORDER, -1.0F);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_PHASE, ShepherdPhase.NONE.name());
        this.f_19804_.m_135372_(DATA_ACTION, NO_ACTION);
        this.f_19804_.m_135372_(DATA_ACTION_TICKS, 0);
        this.f_19804_.m_135372_(DATA_BACKPEDAL_TICKS, 0);
        this.f_19804_.m_135372_(DATA_IDLE_SNAP_TICKS, 0);
        this.f_19804_.m_135372_(DATA_DEATH_ANIMATING, false);
        this.f_19804_.m_135372_(DATA_RELENTLESS_COMBAT, false);
        this.f_19804_.m_135372_(DATA_PATROL_RETREATING, false);
    }

    /**
     * Only spawn-egg and command spawns of a shepherd still in NONE are changed. An egg spawn goes
     * straight to COMBAT and registers its UUID with the world data. A command spawn only enters
     * OBSERVE. Any other spawn reason keeps NONE and the flag unset.
     */
    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        if (this.shepherdPhase == ShepherdPhase.NONE && reason == MobSpawnType.SPAWN_EGG) {
            this.manualTestSpawn = true;
            this.setShepherdPhase(ShepherdPhase.COMBAT);
            if (level instanceof ServerLevel serverLevel) {
                ShepherdWorldData.get(serverLevel.m_7654_()).beginCombat(this.m_20148_());
            }
        } else if (this.shepherdPhase == ShepherdPhase.NONE && reason == MobSpawnType.COMMAND) {
            this.manualTestSpawn = true;
            this.setShepherdPhase(ShepherdPhase.OBSERVE);
        }
        return result;
    }

    /**
     * Health and armour come from ShepherdConfig when this builder is created. The other two
     * values are fixed at 0.28 and 128.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, ShepherdConfig.maxHealth())
                .m_22268_(Attributes.f_22284_, ShepherdConfig.armor())
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, 128.0D);
    }

    /**
     * Lower numbers win in the goal selector, so retreat, flee and stare override combat, combat
     * overrides observe and patrol, and the stock wander and look goals run only when none of
     * these shepherd goals do.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new ShepherdRetreatGoal(this));
        this.f_21345_.m_25352_(2, new ShepherdFleeGoal(this));
        this.f_21345_.m_25352_(3, new ShepherdStareGoal(this));
        this.f_21345_.m_25352_(4, new ShepherdCombatGoal(this));
        this.f_21345_.m_25352_(5, new ShepherdObserveGoal(this));
        this.f_21345_.m_25352_(6, new ShepherdPatrolGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
    }

    /**
     * Reads the synced value rather than the field, so it gives the same answer on client and
     * server.
     */
    public ShepherdPhase getShepherdPhase() {
        return readPhase(this.f_19804_.m_135370_(DATA_PHASE));
    }

    /**
     * Any phase other than COMBAT clears the relentless flag, so that flag can only stay set while
     * the shepherd is in combat.
     */
    public void setShepherdPhase(ShepherdPhase shepherdPhase) {
        this.shepherdPhase = shepherdPhase;
        this.f_19804_.m_135381_(DATA_PHASE, shepherdPhase.name());
        if (shepherdPhase != ShepherdPhase.COMBAT) {
            this.setRelentlessCombat(false);
        }
    }

    /**
     * Shares its prelude with the other aim and fire methods: the backpedal counter is zeroed so
     * the walk override stops, the m_21573_().m_26573_() call is made, x and z motion are set to 0
     * while y is kept, and f_19812_ is raised. The action always restarts, lasting at least 10
     * ticks; a request of 4 becomes 10 and one of 15 stays 15.
     */
    public void playAimAnimation(int ticks) {
        this.f_19804_.m_135381_(DATA_BACKPEDAL_TICKS, 0);
        this.m_21573_().m_26573_();
        Vec3 currentMotion = this.m_20184_();
        this.m_20334_(0.0D, currentMotion.f_82480_, 0.0D);
        this.f_19812_ = true;
        startAnimationAction(ACTION_AIM, Math.max(AIM_ANIMATION_TICKS, ticks), true);
    }

    /**
     * Unlike the plain aim, no minimum applies: the tick count is used as given, and 0 starts an
     * action that is already inactive.
     */
    public void playAimAndHoldAnimation(int ticks) {
        this.f_19804_.m_135381_(DATA_BACKPEDAL_TICKS, 0);
        this.m_21573_().m_26573_();
        Vec3 currentMotion = this.m_20184_();
        this.m_20334_(0.0D, currentMotion.f_82480_, 0.0D);
        this.f_19812_ = true;
        startAnimationAction(ACTION_AIM_AND_HOLD, ticks, true);
    }

    /**
     * Lasts at least 50 ticks, the length of the aim-and-fire-group clip.
     */
    public void playAimFireGroupAnimation(int ticks) {
        this.f_19804_.m_135381_(DATA_BACKPEDAL_TICKS, 0);
        this.m_21573_().m_26573_();
        Vec3 currentMotion = this.m_20184_();
        this.m_20334_(0.0D, currentMotion.f_82480_, 0.0D);
        this.f_19812_ = true;
        startAnimationAction(ACTION_AIM_FIRE_GROUP, Math.max(AIM_FIRE_GROUP_ANIMATION_TICKS, ticks), true);
    }

    /**
     * Forces a restart with the exact tick count, so calling it each tick resets the countdown
     * every time. sustainAimHoldAnimation avoids that restart.
     */
    public void playAimHoldAnimation(int ticks) {
        this.f_19804_.m_135381_(DATA_BACKPEDAL_TICKS, 0);
        this.m_21573_().m_26573_();
        Vec3 currentMotion = this.m_20184_();
        this.m_20334_(0.0D, currentMotion.f_82480_, 0.0D);
        this.f_19812_ = true;
        startAnimationAction(ACTION_AIM_HOLD, ticks, true);
    }

    /**
     * Keeps an aim hold that is already running without restarting its clip: the tick count is
     * only raised, never lowered. Any other current action is replaced by a fresh aim hold.
     */
    public void sustainAimHoldAnimation(int ticks) {
        this.f_19804_.m_135381_(DATA_BACKPEDAL_TICKS, 0);
        this.m_21573_().m_26573_();
        Vec3 currentMotion = this.m_20184_();
        this.m_20334_(0.0D, currentMotion.f_82480_, 0.0D);
        this.f_19812_ = true;
        sustainAnimationAction(ACTION_AIM_HOLD, ticks);
    }

    /**
     * Lasts at least 10 ticks. When it ends, tickAnimationState starts the idle-snap counter.
     */
    public void playAimLowerAnimation(int ticks) {
        this.f_19804_.m_135381_(DATA_BACKPEDAL_TICKS, 0);
        this.m_21573_().m_26573_();
        Vec3 currentMotion = this.m_20184_();
        this.m_20334_(0.0D, currentMotion.f_82480_, 0.0D);
        this.f_19812_ = true;
        startAnimationAction(ACTION_AIM_LOWER, Math.max(AIM_LOWER_ANIMATION_TICKS, ticks), true);
    }

    /**
     * True for every aiming and firing action still counting down, including recoil and the fire
     * sequence, but not for the plain shoot action.
     */
    public boolean isAimAnimationActive() {
        String action = getAnimationAction();
        return (ACTION_AIM.equals(action) || ACTION_AIM_HOLD.equals(action) || ACTION_AIM_AND_HOLD.equals(action)
                || ACTION_AIM_FIRE_GROUP.equals(action)
                || ACTION_AIM_LOWER.equals(action) || ACTION_FIRE_RECOIL.equals(action)
                || ACTION_FIRE_SEQUENCE.equals(action)) && getAnimationActionTicks() > 0;
    }

    public boolean isAimLowerAnimationActive() {
        return ACTION_AIM_LOWER.equals(getAnimationAction()) && getAnimationActionTicks() > 0;
    }

    /**
     * Has no movement prelude, so the shepherd may keep moving during the 20-tick shoot clip.
     */
    public void playShootAnimation() {
        startAnimationAction(ACTION_SHOOT, SHOOT_ANIMATION_TICKS, true);
    }

    /**
     * Lasts at least as long as the shoot clip, 20 ticks.
     */
    public void playFireRecoilAnimation(int ticks) {
        this.f_19804_.m_135381_(DATA_BACKPEDAL_TICKS, 0);
        this.m_21573_().m_26573_();
        Vec3 currentMotion = this.m_20184_();
        this.m_20334_(0.0D, currentMotion.f_82480_, 0.0D);
        this.f_19812_ = true;
        startAnimationAction(ACTION_FIRE_RECOIL, Math.max(SHOOT_ANIMATION_TICKS, ticks), true);
    }

    /**
     * Lasts at least 30 ticks, the length of the fire-sequence clip.
     */
    public void playFireSequenceAnimation(int ticks) {
        this.f_19804_.m_135381_(DATA_BACKPEDAL_TICKS, 0);
        this.m_21573_().m_26573_();
        Vec3 currentMotion = this.m_20184_();
        this.m_20334_(0.0D, currentMotion.f_82480_, 0.0D);
        this.f_19812_ = true;
        startAnimationAction(ACTION_FIRE_SEQUENCE, Math.max(FIRE_SEQUENCE_ANIMATION_TICKS, ticks), true);
    }

    public boolean isFireSequenceAnimationActive() {
        return ACTION_FIRE_SEQUENCE.equals(getAnimationAction()) && getAnimationActionTicks() > 0;
    }

    /**
     * Picks one of the two punch clips at random with equal odds and plays it for 9 ticks. It does
     * not stop movement; prepareMeleePunch does that.
     */
    public void playPunchAnimation() {
        String punchAction = this.m_217043_().m_188499_() ? ACTION_PUNCH1 : ACTION_PUNCH2;
        startAnimationAction(punchAction, PUNCH_ANIMATION_TICKS, true);
    }

    public boolean isPunchAnimationActive() {
        String action = getAnimationAction();
        return (ACTION_PUNCH1.equals(action) || ACTION_PUNCH2.equals(action)) && getAnimationActionTicks() > 0;
    }

    /**
     * Halts and turns toward the target using the smoothed turn, so a punch may land before the
     * body fully faces the target.
     */
    public void prepareMeleePunch(LivingEntity target) {
        this.f_19804_.m_135381_(DATA_BACKPEDAL_TICKS, 0);
        this.m_21573_().m_26573_();
        faceTargetWhileBackpedaling(target);
        Vec3 currentMotion = this.m_20184_();
        this.m_20334_(0.0D, currentMotion.f_82480_, 0.0D);
        this.f_19812_ = true;
    }

    /**
     * Not forced: calling it again while the 160-tick reload is still running leaves its countdown
     * alone, so the clip plays once through.
     */
    public void playReloadAnimation() {
        startAnimationAction(ACTION_TAUNT_STARE, RELOAD_ANIMATION_TICKS, false);
    }

    public boolean isReloadAnimationActive() {
        return ACTION_TAUNT_STARE.equals(getAnimationAction()) && getAnimationActionTicks() > 0;
    }

    public boolean isShepherdDeathAnimating() {
        return this.f_19804_.m_135370_(DATA_DEATH_ANIMATING);
    }

    public boolean isRelentlessCombat() {
        return this.f_19804_.m_135370_(DATA_RELENTLESS_COMBAT);
    }

    public void setRelentlessCombat(boolean relentlessCombat) {
        this.f_19804_.m_135381_(DATA_RELENTLESS_COMBAT, relentlessCombat);
    }

    public boolean isPatrolRetreating() {
        return this.f_19804_.m_135370_(DATA_PATROL_RETREATING);
    }

    public void setPatrolRetreating(boolean patrolRetreating) {
        this.f_19804_.m_135381_(DATA_PATROL_RETREATING, patrolRetreating);
    }

    /**
     * Five ticks means the walk override lasts only while callers keep calling backpedalAwayFrom,
     * plus a short tail.
     */
    public void markBackpedaling() {
        this.f_19804_.m_135381_(DATA_BACKPEDAL_TICKS, 5);
    }

    public boolean isBackpedaling() {
        return this.f_19804_.m_135370_(DATA_BACKPEDAL_TICKS) > 0;
    }

    /**
     * The angle from m_14136_(dz, dx) is turned into degrees, 57.2957763671875 being 180 / π, and
     * shifted by -90. The current yaw, this target yaw and 0.35 go to m_14189_, and the result is
     * applied to the yaw and to both f_20883_ and f_20885_, so the turn is spread over several
     * calls.
     */
    public void faceTargetWhileBackpedaling(LivingEntity target) {
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        float yaw = (float)(Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90.0F;
        float smoothedYaw = Mth.m_14189_(0.35F, this.m_146908_(), yaw);
        this.m_146922_(smoothedYaw);
        this.f_20883_ = smoothedYaw;
        this.f_20885_ = smoothedYaw;
    }

    /**
     * Same target yaw as the backpedal turn, but applied at once with no blending.
     */
    public void faceTargetInstantly(LivingEntity target) {
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        float yaw = (float)(Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90.0F;
        this.m_146922_(yaw);
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
    }

    /**
     * The away vector is normalized in three dimensions, so when the target is above or below, the
     * horizontal speed is less than speed. When the two positions nearly coincide, normalizing
     * gives a vector near zero, and the reversed m_20154_ vector is used instead.
     */
    public void backpedalAwayFrom(LivingEntity target, double speed) {
        Vec3 away = this.m_20182_().m_82546_(target.m_20182_()).m_82541_();
        if (away.m_82556_() < 0.01D) {
            away = this.m_20154_().m_82490_(-1.0D);
        }

        this.m_21573_().m_26573_();
        faceTargetWhileBackpedaling(target);
        markBackpedaling();

        Vec3 currentMotion = this.m_20184_();
        // Fluid ahead cancels the step but keeps the facing and backpedal marks, so the shepherd
        // stands still facing the target instead of backing into water.
        if (wouldStepIntoFluid(away)) {
            this.m_20334_(0.0D, currentMotion.f_82480_, 0.0D);
            this.f_19812_ = true;
            return;
        }

        this.m_20334_(away.f_82479_ * speed, currentMotion.f_82480_, away.f_82481_ * speed);
        this.f_19812_ = true;
    }

    /**
     * A direction with almost no horizontal part, squared length below 0.01, reports no fluid.
     * Otherwise three stacked blocks 0.8 blocks ahead are checked, at feet height, one up with
     * m_7494_ and one down with m_7495_. Any block whose m_6425_ result fails the m_76178_ check
     * counts.
     */
    private boolean wouldStepIntoFluid(Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        if (horizontal.m_82556_() < 0.01D) {
            return false;
        }

        // Probe the block column a little ahead in the movement direction
        Vec3 probe = this.m_20182_().m_82549_(horizontal.m_82541_().m_82490_(0.8D));
        BlockPos feet = BlockPos.m_274561_(probe.f_82479_, this.m_20186_(), probe.f_82481_);
        return !this.m_9236_().m_6425_(feet).m_76178_()
                || !this.m_9236_().m_6425_(feet.m_7494_()).m_76178_()
                || !this.m_9236_().m_6425_(feet.m_7495_()).m_76178_();
    }

    /**
     * Forced so a death during any other action replaces it at once.
     */
    private void playDeathAnimation() {
        startAnimationAction(ACTION_DEATH, DEATH_ANIMATION_TICKS, true);
    }

    /**
     * Clears the action directly, not through tickAnimationState, so ending an aim-lower this way
     * does not start the idle snap.
     */
    public void stopCombatAnimation() {
        this.f_19804_.m_135381_(DATA_ACTION, NO_ACTION);
        this.f_19804_.m_135381_(DATA_ACTION_TICKS, 0);
        this.f_19804_.m_135381_(DATA_BACKPEDAL_TICKS, 0);
    }

    /**
     * The synced values are written unless the same action is still counting down and forceRestart
     * is false. Example: a reload with 100 ticks left, called again unforced, keeps 100 instead of
     * going back to 160.
     */
    private void startAnimationAction(String action, int ticks, boolean forceRestart) {
        if (forceRestart
                || !action.equals(getAnimationAction())
                || getAnimationActionTicks() <= 0) {
            BrineRoMod.LOGGER.debug("[ShepherdAnimation] entity={} uuid={} action {}({}) -> {}({}) forceRestart={} tickCount={}",
                    this.m_19879_(),
                    this.m_20148_(),
                    getAnimationAction(),
                    getAnimationActionTicks(),
                    action,
                    ticks,
                    forceRestart,
                    this.f_19797_);
            this.f_19804_.m_135381_(DATA_ACTION, action);
            this.f_19804_.m_135381_(DATA_ACTION_TICKS, ticks);
        }
    }

    /**
     * Raises the count only when it has fallen below the request. m_6153_ uses this each dying
     * tick to keep the death action at 25 ticks while tickAnimationState keeps lowering it.
     */
    private void sustainAnimationAction(String action, int ticks) {
        String currentAction = getAnimationAction();
        int currentTicks = getAnimationActionTicks();
        if (action.equals(currentAction)) {
            if (currentTicks < ticks) {
                this.f_19804_.m_135381_(DATA_ACTION_TICKS, ticks);
            }
        } else {
            startAnimationAction(action, ticks, true);
        }
    }

    private String getAnimationAction() {
        return this.f_19804_.m_135370_(DATA_ACTION);
    }

    private int getAnimationActionTicks() {
        return this.f_19804_.m_135370_(DATA_ACTION_TICKS);
    }

    /**
     * Compares current to maximum health scaled by the configured threshold. With a maximum of 200
     * and a threshold of 0.25, the shepherd qualifies at 50 health or less.
     */
    public boolean shouldEnterFlee() {
        return this.m_21223_() <= this.m_21233_() * ShepherdConfig.FLEE_THRESHOLD.get();
    }

    public int getShellsLoaded() {
        return this.shellsLoaded;
    }

    /**
     * Never goes past the configured maximum. The cocking sound plays only on the server, with
     * pitch between 0.95 and 1.05.
     */
    public void reloadOneShell() {
        this.shellsLoaded = Math.min(ShepherdConfig.SHOTGUN_MAX_SHELLS.get(), this.shellsLoaded + 1);
        if (!this.m_9236_().f_46443_) {
            this.m_5496_(ModSounds.SHOTGUN_COCK.get(), 0.9F, 0.95F + this.m_217043_().m_188501_() * 0.1F);
        }
    }

    public int getFleeHitStacks() {
        return this.fleeHitStacks;
    }

    public void resetFleeHitStacks() {
        this.fleeHitStacks = 0;
    }

    /**
     * Returns the ticks counted since the last damage that went through, not a cooldown.
     */
    public int getNoDamageTicksAfterHit() {
        return this.ticksSinceLastDamage;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_6060_()) {
            this.m_20095_();
        }
        // Server-side bookkeeping runs after the superclass tick. Counters are lowered before
        // aggro is checked, so a combat start this tick sees the updated state.
        if (!this.m_9236_().f_46443_) {
            this.tickAnimationState();
            this.tickBreathSound();
            this.tickStepSounds();
            this.ticksSinceLastDamage++;
            this.tryManualTestAggro();
        }
    }

    /**
     * The cooldown is lowered before it is checked and set to 80 after each sound, so breaths are
     * 80 ticks apart. It keeps falling while the shepherd is in NONE or dying, so a breath plays
     * at once when those states end if the cooldown has run out.
     */
    private void tickBreathSound() {
        if (this.breathSoundCooldown > 0) {
            this.breathSoundCooldown--;
        }
        if (this.breathSoundCooldown > 0
                || this.isShepherdDeathAnimating()
                || this.m_21224_()
                || this.getShepherdPhase() == ShepherdPhase.NONE) {
            return;
        }

        this.m_9236_().m_6263_(
                null,
                this.m_20185_(),
                this.m_20186_() + 1.2D,
                this.m_20189_(),
                ModSounds.BREATH.get(),
                SoundSource.HOSTILE,
                0.55F,
                0.95F + this.m_217043_().m_188501_() * 0.08F
        );
        this.breathSoundCooldown = BREATH_SOUND_INTERVAL_TICKS;
    }

    /**
     * Only on the ground and moving horizontally at 0.05 blocks per tick or faster, since 0.0025
     * is 0.05 squared. Speed above about 0.21 per tick, whose square is 0.045, or any fleeing or
     * retreating state picks the run sound. The cooldown spaces sounds 7 ticks apart when running
     * and 12 when walking.
     */
    private void tickStepSounds() {
        if (this.stepSoundCooldown > 0) {
            this.stepSoundCooldown--;
        }
        if (!this.m_20096_() || this.stepSoundCooldown > 0 || this.isShepherdDeathAnimating()) {
            return;
        }

        Vec3 movement = this.m_20184_();
        double horizontalSpeedSqr = movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_;
        if (horizontalSpeedSqr < 0.0025D) {
            return;
        }

        boolean running = this.getShepherdPhase() == ShepherdPhase.FLEE
                || this.getShepherdPhase() == ShepherdPhase.RETREAT
                || this.isPatrolRetreating()
                || horizontalSpeedSqr > 0.045D;
        this.m_9236_().m_6263_(
                null,
                this.m_20185_(),
                this.m_20186_(),
                this.m_20189_(),
                running ? ModSounds.STEP_RUN.get() : ModSounds.STEP_WALK.get(),
                SoundSource.HOSTILE,
                running ? 0.85F : 0.65F,
                0.9F + this.m_217043_().m_188501_() * 0.2F
        );
        this.stepSoundCooldown = running ? 7 : 12;
    }

    @Override
    public boolean m_5825_() {
        return true;
    }

    public boolean m_142079_() {
        return false;
    }

    /**
     * Boats are refused before the superclass decides, so the shepherd never ends up in one.
     */
    @Override
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle instanceof Boat) {
            return false;
        }
        return super.m_7998_(vehicle, force);
    }

    /**
     * An action ends on the tick after its count reaches 0. Example: 10 ticks fall to 0 over ten
     * server ticks and the key is cleared on the eleventh.
     */
    private void tickAnimationState() {
        int actionTicks = getAnimationActionTicks();
        if (actionTicks > 0) {
            this.f_19804_.m_135381_(DATA_ACTION_TICKS, actionTicks - 1);
        } else if (!NO_ACTION.equals(getAnimationAction())) {
            // Keep the death animation alive until the death sequence is finalized
            if (ACTION_DEATH.equals(getAnimationAction())
                    && this.f_19804_.m_135370_(DATA_DEATH_ANIMATING)) {
                // The early return also skips the backpedal and idle-snap countdowns for this
                // tick.
                this.f_19804_.m_135381_(DATA_ACTION_TICKS, 1);
                return;
            }
            BrineRoMod.LOGGER.debug("[ShepherdAnimation] entity={} uuid={} action {} ended at tickCount={}",
                    this.m_19879_(),
                    this.m_20148_(),
                    getAnimationAction(),
                    this.f_19797_);
            // Only an aim-lower ending sets the snap window of 4 ticks.
            if (ACTION_AIM_LOWER.equals(getAnimationAction())) {
                this.f_19804_.m_135381_(DATA_IDLE_SNAP_TICKS, 4);
            }
            this.f_19804_.m_135381_(DATA_ACTION, NO_ACTION);
        }

        int backpedalTicks = this.f_19804_.m_135370_(DATA_BACKPEDAL_TICKS);
        if (backpedalTicks > 0) {
            this.f_19804_.m_135381_(DATA_BACKPEDAL_TICKS, backpedalTicks - 1);
        }

        int idleSnapTicks = this.f_19804_.m_135370_(DATA_IDLE_SNAP_TICKS);
        if (idleSnapTicks > 0) {
            this.f_19804_.m_135381_(DATA_IDLE_SNAP_TICKS, idleSnapTicks - 1);
        }
    }

    /**
     * Applies only to a shepherd in NONE. When it is not a manual spawn and the world data has a
     * target forest, this is skipped. Otherwise any online survival player within 24 blocks, by
     * the 576 squared range, starts combat.
     */
    private void tryManualTestAggro() {
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        ShepherdPhase phase = this.getShepherdPhase();
        if (phase != ShepherdPhase.NONE) {
            return;
        }

        ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
        if (!this.manualTestSpawn && data.hasTargetForest()) {
            return;
        }

        boolean hasNearbySurvivalPlayer = level.m_6907_().stream()
                .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                .anyMatch(player -> player.m_20280_(this) <= MANUAL_TEST_AGGRO_RANGE_SQR);
        if (hasNearbySurvivalPlayer) {
            this.enterCombat(level);
        }
    }

    /**
     * A fleeing shepherd is never pulled back into combat here. The world data is told about
     * combat every time, but phase-2 music starts only on a change into COMBAT, not when already
     * fighting.
     */
    private void enterCombat(ServerLevel level) {
        ShepherdPhase oldPhase = this.getShepherdPhase();
        if (oldPhase == ShepherdPhase.FLEE) {
            return;
        }
        this.setShepherdPhase(ShepherdPhase.COMBAT);
        ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
        data.beginCombat(this.m_20148_());
        if (oldPhase != ShepherdPhase.COMBAT) {
            ShepherdServerEvents.playPhase2MusicNow(level, data);
        }
    }

    /**
     * The flag is set before the phase change, and setShepherdPhase keeps it because the new phase
     * is COMBAT.
     */
    public void enterRelentlessCombat(ServerLevel level) {
        this.setRelentlessCombat(true);
        this.enterCombat(level);
    }

    /**
     * Unlike the other overload, this one only hands off to ShepherdServerEvents, passing the
     * player and a reason string.
     */
    public void enterRelentlessCombat(ServerLevel level, ServerPlayer player, String reason) {
        ShepherdServerEvents.triggerRelentlessCombat(level, ShepherdWorldData.get(level.m_7654_()), player, reason);
    }

    /**
     * Runs only when the superclass accepted the damage, and only on the server. Each hit from a
     * player while fleeing adds one stack until the cap. Once capped, or outside FLEE, a player
     * passing the m_7500_ and m_5833_ checks either triggers relentless combat, when the world
     * data's phase is STARE, or enterCombat. Example with a cap of 3: the fourth hit while fleeing
     * goes to enterCombat, which leaves FLEE unchanged. Non-player attackers that pass m_6084_ are
     * passed to m_6710_.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && !this.m_9236_().f_46443_) {
            this.ticksSinceLastDamage = 0;
            if (source.m_7639_() instanceof Player player) {
                if (this.getShepherdPhase() == ShepherdPhase.FLEE
                        && this.fleeHitStacks < ShepherdConfig.MAX_HIT_STACKS.get()) {
                    this.fleeHitStacks++;
                } else if (this.m_9236_() instanceof ServerLevel level
                        && player instanceof ServerPlayer serverPlayer
                        && !player.m_7500_()
                        && !player.m_5833_()) {
                    ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
                    if (data.getPhase() == ShepherdPhase.STARE) {
                        this.enterRelentlessCombat(level, serverPlayer, "shepherd_hurt_during_stare");
                    } else {
                        this.enterCombat(level);
                    }
                }
            } else if (source.m_7639_() instanceof LivingEntity attacker && attacker.m_6084_()) {
                this.m_6710_(attacker);
            }
            this.m_5496_(ModSounds.HURT.get(), 0.8F, 0.95F + this.m_217043_().m_188501_() * 0.1F);
        }
        return hurt;
    }

    /**
     * The superclass method is not called. The source is kept for later, movement halts, all phase
     * music stops, and the death action starts; removal waits for finalizeShepherdDeath. A second
     * call during the sequence is ignored.
     */
    @Override
    public void m_6667_(DamageSource damageSource) {
        if (this.shepherdDeathStarted) {
            return;
        }

        this.pendingDeathSource = damageSource;
        this.shepherdDeathTicks = 0;
        this.shepherdDeathStarted = true;
        this.shepherdDeathFinalized = false;
        this.f_19804_.m_135381_(DATA_DEATH_ANIMATING, true);
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        if (this.m_9236_() instanceof ServerLevel level) {
            ShepherdServerEvents.stopAllPhaseMusic(level);
            this.m_5496_(ModSounds.DEATH_WIND.get(), 1.0F, 1.0F);
            this.m_5496_(ModSounds.DEATH.get(), 1.0F, 1.0F);
        }
        this.playDeathAnimation();
        BrineRoMod.LOGGER.info("[ShepherdDeath] death_animation_start entity={} source={} action={} actionTicks={}",
                this.m_19879_(),
                damageSource.m_19385_(),
                getDebugAnimationAction(),
                getDebugAnimationActionTicks());
    }

    /**
     * Takes over the death tick only for a death started by m_6667_ or by loading with m_21224_
     * true. It holds the shepherd still, keeps the death flag and action alive, and finalizes
     * after 25 counted ticks. Finalizing is server-only, so on the client the count goes on until
     * the entity is removed.
     */
    @Override
    protected void m_6153_() {
        if (!this.shepherdDeathStarted || this.shepherdDeathFinalized) {
            super.m_6153_();
            return;
        }

        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        this.f_19812_ = true;
        this.f_19804_.m_135381_(DATA_DEATH_ANIMATING, true);
        this.sustainAnimationAction(ACTION_DEATH, DEATH_ANIMATION_TICKS);

        this.shepherdDeathTicks++;
        BrineRoMod.LOGGER.debug("[ShepherdDeath] death_animation_tick entity={} tick={}/{} action={} actionTicks={}",
                this.m_19879_(),
                this.shepherdDeathTicks,
                DEATH_ANIMATION_TICKS,
                getDebugAnimationAction(),
                getDebugAnimationActionTicks());
        if (this.shepherdDeathTicks >= DEATH_ANIMATION_TICKS && !this.m_9236_().f_46443_) {
            this.finalizeShepherdDeath();
        }
    }

    /**
     * With no recorded source, as after a reload, it uses m_269291_().m_269264_(). One diary item
     * is dropped at the body's position and the world data is told of the kill before the entity
     * is removed with KILLED.
     */
    private void finalizeShepherdDeath() {
        if (this.shepherdDeathFinalized) {
            return;
        }

        this.shepherdDeathFinalized = true;
        DamageSource deathSource = this.pendingDeathSource == null ? this.m_269291_().m_269264_() : this.pendingDeathSource;
        BrineRoMod.LOGGER.info("[ShepherdDeath] death_animation_done entity={} source={}",
                this.m_19879_(),
                deathSource.m_19385_());
        if (this.m_9236_() instanceof ServerLevel level) {
            level.m_7967_(new ItemEntity(level, this.m_20185_(), this.m_20186_(), this.m_20189_(), ShepherdDiaries.createAnyShepherd(level.f_46441_)));
            ShepherdWorldData.get(level.m_7654_()).finishKilled();
        }
        this.f_19804_.m_135381_(DATA_DEATH_ANIMATING, false);
        this.m_142687_(Entity.RemovalReason.KILLED);
    }

    /**
     * Server-only, and refused with no shells left. One shell is used per call however many
     * pellets fly. The aim runs from this entity's m_146892_ point to the target's, and the muzzle
     * sits 0.5625 below and 0.9 ahead along that line. Each pellet gets its own random spread and
     * trace, so one target can take several pellet hits from a single shot.
     */
    public void fireShotgunAt(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel level) || this.shellsLoaded <= 0) {
            BrineRoMod.LOGGER.debug("[ShepherdCombat] fireShotgunAt skipped entity={} target={} shells={} clientSide={}",
                    this.m_19879_(),
                    target.m_7755_().getString(),
                    this.shellsLoaded,
                    this.m_9236_().f_46443_);
            return;
        }

        int shellsBefore = this.shellsLoaded;
        this.shellsLoaded--;
        Vec3 origin = this.m_146892_();
        Vec3 baseDirection = target.m_146892_().m_82546_(origin).m_82541_();
        Vec3 muzzle = origin.m_82520_(0.0D, SHOTGUN_MUZZLE_Y_OFFSET, 0.0D).m_82549_(baseDirection.m_82490_(0.9D));
        BrineRoMod.LOGGER.debug("[ShepherdCombat] shotgun fired entity={} target={} shellsBefore={} shellsAfter={} pellets={} pelletDamage={} pelletKnockback={} origin={} muzzle={} direction={} distanceSqr={}",
                this.m_19879_(),
                target.m_7755_().getString(),
                shellsBefore,
                this.shellsLoaded,
                ShepherdConfig.SHOTGUN_PELLETS.get(),
                ShepherdConfig.SHOTGUN_PELLET_DAMAGE.get(),
                ShepherdConfig.SHOTGUN_PELLET_KNOCKBACK.get(),
                origin,
                muzzle,
                baseDirection,
                this.m_20280_(target));
        spawnMuzzleParticles(level, muzzle, baseDirection);
        for (int i = 0; i < ShepherdConfig.SHOTGUN_PELLETS.get(); i++) {
            Vec3 direction = spreadDirection(baseDirection, level.f_46441_.m_188501_(), level.f_46441_.m_188501_());
            tracePellet(level, muzzle, direction);
        }
    }

    /**
     * Each random value in [0, 1) is shifted to [-0.5, 0.5) and scaled by twice the configured
     * spread, giving an angle in [-spread, +spread) degrees. With a 5-degree spread and a random
     * of 0.9: 0.4 × 10 = 4 degrees, about 0.0698 radians. The pitch is applied while the direction
     * is turned to face +Z, so the vertical spread is the same whichever way the shot faces.
     */
    private Vec3 spreadDirection(Vec3 baseDirection, float yawRandom, float pitchRandom) {
        float fullSpread = ShepherdConfig.SHOTGUN_SPREAD_DEGREES.get().floatValue() * 2.0F;
        float yaw = (yawRandom - 0.5F) * fullSpread * ((float) Math.PI / 180.0F);
        float pitch = (pitchRandom - 0.5F) * fullSpread * ((float) Math.PI / 180.0F);
        float facing = (float) Mth.m_14136_(baseDirection.f_82479_, baseDirection.f_82481_);
        return baseDirection.m_82524_(-facing).m_82496_(pitch).m_82524_(facing + yaw).m_82541_();
    }

    /**
     * The block ray ignores fluids and stops at the first block hit, which limits the entity test.
     * The entity search box is swept over the full range and grown by 1. Each candidate's box is
     * grown by 0.3 and clipped against the segment up to the block hit, so entities behind a wall
     * are skipped. Only the nearest candidate, by squared distance, is hit, one per pellet.
     */
    private void tracePellet(ServerLevel level, Vec3 origin, Vec3 direction) {
        Vec3 end = origin.m_82549_(direction.m_82490_(ShepherdConfig.SHOTGUN_MAX_RANGE.get()));
        HitResult blockHit = level.m_45547_(new ClipContext(
                origin,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this
        ));
        Vec3 actualEnd = blockHit.m_6662_() == HitResult.Type.MISS ? end : blockHit.m_82450_();
        AABB searchBox = this.m_20191_()
                .m_82369_(direction.m_82490_(ShepherdConfig.SHOTGUN_MAX_RANGE.get()))
                .m_82400_(1.0D);
        LivingEntity hitEntity = null;
        Vec3 hitLocation = null;
        double closest = Double.MAX_VALUE;

        for (LivingEntity candidate : level.m_6443_(
                LivingEntity.class,
                searchBox,
                entity -> entity != this && entity.m_6084_())) {
            AABB bounds = candidate.m_20191_().m_82400_(0.3D);
            Optional<Vec3> hit = bounds.m_82371_(origin, actualEnd);
            if (hit.isPresent()) {
                double distance = origin.m_82557_(hit.get());
                if (distance < closest) {
                    closest = distance;
                    hitEntity = candidate;
                    hitLocation = hit.get();
                }
            }
        }

        Vec3 particleEnd = hitLocation == null ? actualEnd : hitLocation;
        spawnShotgunTrail(level, origin, particleEnd, direction, hitEntity != null);

        if (hitEntity != null) {
            // The shepherd is given as both the direct and the causing entity of the damage.
            DamageSource bulletDamage = new DamageSource(
                    level.m_9598_()
                            .m_175515_(Registries.f_268580_)
                            .m_246971_(ModDamageTypes.SHEPHERD_BULLET),
                    this,
                    this
            );
            hitEntity.m_6469_(bulletDamage, ShepherdConfig.SHOTGUN_PELLET_DAMAGE.get().floatValue());
            // Only the x and z parts of the scaled direction are used; the vertical push is a
            // fixed 0.05, whatever the pellet's pitch.
            Vec3 knockback = direction.m_82541_().m_82490_(ShepherdConfig.SHOTGUN_PELLET_KNOCKBACK.get());
            hitEntity.m_5997_(knockback.f_82479_, 0.05D, knockback.f_82481_);
            hitEntity.f_19864_ = true;
        }
    }

    /**
     * Three bursts at the muzzle, of 10, 2 and 4 particles; the last is moved 0.35 blocks along
     * the shot direction.
     */
    private void spawnMuzzleParticles(ServerLevel level, Vec3 muzzle, Vec3 direction) {
        level.m_8767_(
                ParticleTypes.f_123762_,
                muzzle.f_82479_,
                muzzle.f_82480_,
                muzzle.f_82481_,
                10,
                0.08D,
                0.08D,
                0.08D,
                0.02D
        );
        level.m_8767_(
                ParticleTypes.f_123744_,
                muzzle.f_82479_,
                muzzle.f_82480_,
                muzzle.f_82481_,
                2,
                0.03D,
                0.03D,
                0.03D,
                0.01D
        );
        level.m_8767_(
                ParticleTypes.f_123797_,
                muzzle.f_82479_ + direction.f_82479_ * 0.35D,
                muzzle.f_82480_ + direction.f_82480_ * 0.35D,
                muzzle.f_82481_ + direction.f_82481_ * 0.35D,
                4,
                0.04D,
                0.04D,
                0.04D,
                0.08D
        );
    }

    /**
     * Points run from i = 1 to steps, so the start is skipped and the end is included. A 9-block
     * path gives steps = 12, with points every 0.75 blocks. Every second point adds a particle
     * pulled 0.08 back along the direction. The final burst changes type and count, 3 against 2,
     * depending on whether an entity was hit.
     */
    private void spawnShotgunTrail(ServerLevel level, Vec3 start, Vec3 end, Vec3 direction, boolean hitEntity) {
        double distance = start.m_82554_(end);
        int steps = Math.max(1, Mth.m_14165_(distance / SHOTGUN_TRAIL_STEP));
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 point = start.m_165921_(end, t);
            level.m_8767_(
                    ParticleTypes.f_123797_,
                    point.f_82479_,
                    point.f_82480_,
                    point.f_82481_,
                    1,
                    0.015D,
                    0.015D,
                    0.015D,
                    0.01D
            );
            if (i % 2 == 0) {
                level.m_8767_(
                        ParticleTypes.f_123762_,
                        point.f_82479_ - direction.f_82479_ * 0.08D,
                        point.f_82480_ - direction.f_82480_ * 0.08D,
                        point.f_82481_ - direction.f_82481_ * 0.08D,
                        1,
                        0.01D,
                        0.01D,
                        0.01D,
                        0.0D
                );
            }
        }

        level.m_8767_(
                hitEntity ? ParticleTypes.f_123798_ : ParticleTypes.f_123759_,
                end.f_82479_,
                end.f_82480_,
                end.f_82481_,
                hitEntity ? 3 : 2,
                0.08D,
                0.08D,
                0.08D,
                0.02D
        );
    }

    /**
     * Beyond 40 blocks, 1600 squared, it always returns false. Within 10 blocks a look-to-point
     * dot product of 0.45, about 63 degrees off centre, is enough with no line of sight. Farther
     * out it needs 0.88, about 28 degrees, and a clear view. Any one of the four points passing,
     * eye, box centre, 70% and 45% of the height, is enough.
     */
    public boolean isSpottedBy(Player player) {
        if (player.m_20280_(this) > 40 * 40) {
            return false;
        }
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 eye = player.m_146892_();
        double distanceSqr = player.m_20280_(this);
        // Up close the look direction alone is trusted, without a line-of-sight check
        boolean closeEnoughToTrustAim = distanceSqr <= 10.0D * 10.0D;
        double dotThreshold = closeEnoughToTrustAim ? 0.45D : 0.88D;
        AABB box = this.m_20191_();
        Vec3[] points = {
                this.m_146892_(),
                box.m_82399_(),
                new Vec3(this.m_20185_(), box.f_82289_ + box.m_82376_() * 0.7D, this.m_20189_()),
                new Vec3(this.m_20185_(), box.f_82289_ + box.m_82376_() * 0.45D, this.m_20189_())
        };
        for (Vec3 point : points) {
            Vec3 toShepherd = point.m_82546_(eye).m_82541_();
            if (look.m_82526_(toShepherd) >= dotThreshold
                    && (closeEnoughToTrustAim || hasClearViewTo(player, point))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A block hit still counts as clear when its squared distance from the eye is within 0.25 of
     * the point's. The slack is in squared units: at 8 blocks, 64 against a hit at 63.8 passes,
     * which is about 0.016 blocks of margin.
     */
    private boolean hasClearViewTo(Player player, Vec3 point) {
        Vec3 eye = player.m_146892_();
        HitResult hit = player.m_9236_().m_45547_(new ClipContext(
                eye,
                point,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        return hit.m_6662_() == HitResult.Type.MISS
                || hit.m_82450_().m_82557_(eye) >= point.m_82557_(eye) - 0.25D;
    }

    /**
     * Gives the biome key as its namespace:path text, or minecraft:unknown when the biome has no
     * key.
     */
    public static String biomeIdAt(ServerLevel level, BlockPos pos) {
        return level.m_204166_(pos).m_203543_().map(key -> key.m_135782_().toString())
                .orElse(new ResourceLocation("minecraft", "unknown").toString());
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saves the server-side phase field and the synced relentless flag. The death state is not
        // written.
        tag.m_128359_("ShepherdPhase", shepherdPhase.name());
        tag.m_128405_("ShellsLoaded", shellsLoaded);
        tag.m_128405_("FleeHitStacks", fleeHitStacks);
        tag.m_128405_("TicksSinceLastDamage", ticksSinceLastDamage);
        tag.m_128379_("ManualTestSpawn", manualTestSpawn);
        tag.m_128379_("RelentlessCombat", isRelentlessCombat());
    }

    /**
     * An unknown phase name falls back to NONE. A missing shell count loads the configured maximum
     * and a missing damage counter loads 1200. Death progress is not stored: a shepherd loaded with
     * no health plays its death sequence again from the start, then drops its diary and is killed.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Makes a shepherd loaded with no health run the custom death sequence in m_6153_ instead
        // of the superclass path.
        this.shepherdDeathStarted = this.m_21224_();
        try {
            setShepherdPhase(ShepherdPhase.valueOf(tag.m_128461_("ShepherdPhase")));
        } catch (IllegalArgumentException exception) {
            setShepherdPhase(ShepherdPhase.NONE);
        }
        shellsLoaded = tag.m_128441_("ShellsLoaded") ? tag.m_128451_("ShellsLoaded") : ShepherdConfig.SHOTGUN_MAX_SHELLS.get();
        fleeHitStacks = tag.m_128451_("FleeHitStacks");
        ticksSinceLastDamage = tag.m_128441_("TicksSinceLastDamage") ? tag.m_128451_("TicksSinceLastDamage") : 20 * 60;
        manualTestSpawn = tag.m_128471_("ManualTestSpawn");
        // Restored after the phase, because setShepherdPhase clears the relentless flag for every
        // phase but COMBAT, and restoring it earlier would let that clear overwrite it.
        setRelentlessCombat(tag.m_128471_("RelentlessCombat"));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named main, with a default transition of 4 ticks. selectAnimation picks
        // its clip and sets its own transition length on every evaluation.
        controllers.add(new AnimationController<>(this, "main", 4, this::selectAnimation));
    }

    /**
     * The order of checks decides the result: death first, then any action still counting down
     * with a known clip, then movement. Backpedaling shows the walk even while fleeing. FLEE runs
     * even standing still, while retreat and patrol retreat run only when moving. An observing
     * shepherd walks slowly, any other moving one walks, and a still one loops the stare.
     */
    private PlayState selectAnimation(AnimationState<ShepherdEntity> state) {
        if (this.f_19804_.m_135370_(DATA_DEATH_ANIMATING) || this.m_21224_()) {
            state.getController().transitionLength(0);
            state.setAnimation(DEATH_ANIMATION);
            return PlayState.CONTINUE;
        }

        String action = getAnimationAction();
        if (getAnimationActionTicks() > 0) {
            RawAnimation actionAnimation = animationForAction(action);
            if (actionAnimation != null) {
                state.getController().transitionLength(transitionForAction(action));
                state.setAnimation(actionAnimation);
                return PlayState.CONTINUE;
            }
        }

        ShepherdPhase phase = getShepherdPhase();
        // Idle and locomotion clips blend over 8 ticks, except during the idle-snap window after
        // an aim-lower, when they start with no blend.
        state.getController().transitionLength(this.f_19804_.m_135370_(DATA_IDLE_SNAP_TICKS) > 0 ? 0 : 8);
        if (isBackpedaling()) {
            state.setAnimation(WALK_ANIMATION);
        } else if (phase == ShepherdPhase.FLEE
                || (phase == ShepherdPhase.RETREAT && state.isMoving())
                || (isPatrolRetreating() && state.isMoving())) {
            state.setAnimation(RUN_ANIMATION);
        } else if (state.isMoving() && phase == ShepherdPhase.OBSERVE) {
            state.setAnimation(WALK_SLOW_ANIMATION);
        } else if (state.isMoving()) {
            state.setAnimation(WALK_ANIMATION);
        } else {
            state.setAnimation(STARE_ANIMATION);
        }
        return PlayState.CONTINUE;
    }

    /**
     * Returns null for a key with no clip, and selectAnimation then falls through to the movement
     * choice while the action's ticks run.
     */
    private static @Nullable RawAnimation animationForAction(String action) {
        return switch (action) {
            case ACTION_AIM -> AIM_ANIMATION;
            case ACTION_AIM_HOLD -> AIM_HOLD_ANIMATION;
            case ACTION_AIM_AND_HOLD -> AIM_AND_HOLD_ANIMATION;
            case ACTION_AIM_FIRE_GROUP -> AIM_FIRE_GROUP_ANIMATION;
            case ACTION_AIM_LOWER -> AIM_LOWER_ANIMATION;
            case ACTION_SHOOT -> SHOOT_ANIMATION;
            case ACTION_FIRE_RECOIL -> FIRE_RECOIL_ANIMATION;
            case ACTION_FIRE_SEQUENCE -> FIRE_SEQUENCE_ANIMATION;
            case ACTION_PUNCH1 -> PUNCH1_ANIMATION;
            case ACTION_PUNCH2 -> PUNCH2_ANIMATION;
            case ACTION_TAUNT_STARE -> TAUNT_STARE_ANIMATION;
            case ACTION_DEATH -> DEATH_ANIMATION;
            default -> null;
        };
    }

    /**
     * Aiming, firing and death clips start with no blend so they line up with the shot and death
     * timing; punches blend over 2 ticks and the stare taunt over 6.
     */
    private static int transitionForAction(String action) {
        return switch (action) {
            case ACTION_SHOOT,
                    ACTION_AIM,
                    ACTION_AIM_HOLD,
                    ACTION_AIM_AND_HOLD,
                    ACTION_AIM_FIRE_GROUP,
                    ACTION_AIM_LOWER,
                    ACTION_FIRE_RECOIL,
                    ACTION_FIRE_SEQUENCE -> 0;
            case ACTION_PUNCH1, ACTION_PUNCH2 -> 2;
            case ACTION_DEATH -> 0;
            case ACTION_TAUNT_STARE -> 6;
            default -> 5;
        };
    }

    /**
     * Matches the enum names that setShepherdPhase writes into DATA_PHASE.
     */
    private static ShepherdPhase readPhase(String phaseName) {
        try {
            return ShepherdPhase.valueOf(phaseName);
        } catch (IllegalArgumentException exception) {
            return ShepherdPhase.NONE;
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * Public wrappers over the private action getters, used in the death log lines and available
     * to other classes.
     */
    public String getDebugAnimationAction() {
        return getAnimationAction();
    }

    public int getDebugAnimationActionTicks() {
        return getAnimationActionTicks();
    }

}
