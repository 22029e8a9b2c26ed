/*
 * A story mob whose behaviour is a state machine kept in a mode string: idle, guard, patrol guard,
 * patrol retreat, combat, leave stare and off-biome stare. The step override at 193 counts down
 * its cooldowns and then hands off to one tick method per mode. Public start methods and the
 * damage override switch modes, reading and updating the server-wide ShepherdWorldData (phase,
 * pursuit and relentless flags, the tracked Renav record) as they go. Players are held only as
 * UUIDs and looked up again through resolvePlayer on each call. An attack counter in synced entity
 * data drives the GeckoLib animation choice, and the mode, counters and player ids round-trip
 * through a CompoundTag.
 */
package com.brinero.entity;

import com.brinero.BrineRoMod;
import com.brinero.item.ShepherdDiaries;
import com.brinero.registry.ModSounds;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdServerEvents;
import com.brinero.world.ShepherdTargeting;
import com.brinero.world.ShepherdWorldData;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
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
import net.minecraft.world.level.levelgen.Heightmap;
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

public class RenavEntity extends PathfinderMob implements GeoEntity {
    /**
     * Remaining attack-animation ticks. attackLiving sets it to ATTACK_ANIMATION_TICKS, the server
     * step lowers it by one per call, and selectAnimation reads it. It lives in synced entity data
     * rather than a plain field so that the animation controller reads the value set on the
     * server.
     */
    private static final EntityDataAccessor<Integer> DATA_ATTACK_ANIMATION_TICKS =
            SynchedEntityData.m_135353_(RenavEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Modes are compared with equals and saved verbatim under RenavMode, so renaming a value
     * changes which branch saved entities load into. A stored string matching none of these falls
     * through every branch of the dispatch, just as idle does.
     */
    private static final String MODE_IDLE = "idle";
    private static final String MODE_GUARD = "guard";
    private static final String MODE_PATROL_GUARD = "patrol_guard";
    private static final String MODE_PATROL_RETREAT = "patrol_retreat";
    private static final String MODE_COMBAT = "combat";
    private static final String MODE_LEAVE_STARE = "leave_stare";
    private static final String MODE_OFF_BIOME_STARE = "off_biome_stare";

    /**
     * Radius of the victim search box. isValidNonPlayerVictim also applies it as a squared
     * distance, which trims the box corners down to a sphere.
     */
    private static final double HUNT_RANGE = 32.0D;
    private static final double PLAYER_COMBAT_RANGE = 96.0D;
    private static final double MELEE_RANGE = 2.1D;
    /**
     * Retreat targets are sampled on rings at this distance plus 0, 8 and 16 blocks: 18, 26 and
     * 34.
     */
    private static final double PATROL_RETREAT_DISTANCE = 18.0D;
    private static final double PATROL_RETREAT_SPEED = 1.75D;
    /**
     * Kept squared so they compare directly against distance-squared values without a square root.
     */
    private static final double PATROL_ALERT_RANGE_SQR = 32.0D * 32.0D;
    private static final double PATROL_CLOSE_ALERT_RANGE_SQR = 16.0D * 16.0D;

    /**
     * With both set to 8, a hit at cooldown 0 resets the cooldown to 8. Since the step lowers it
     * before dispatch, the next hit can land 8 calls later, just as the animation counter runs
     * out.
     */
    private static final int ATTACK_COOLDOWN_TICKS = 8;
    private static final int ATTACK_ANIMATION_TICKS = 8;
    /**
     * 30 * 20 is 600 calls, 30 seconds at the standard 20 ticks per second.
     */
    private static final int LEAVE_STARE_TICKS = 30 * 20;
    /**
     * 60 consecutive calls in which no online survival player can see it before a retreating Renav
     * despawns.
     */
    private static final int PATROL_RETREAT_UNSEEN_TICKS = 3 * 20;
    private static final int PATROL_RETREAT_STUCK_REPATH_TICKS = 40;
    /**
     * The water counter keeps climbing while relocation fails. Relocation is retried on each call
     * from 30 onwards, and at 100 the entity is discarded.
     */
    private static final int PATROL_RETREAT_WATER_RELOCATE_TICKS = 30;
    private static final int PATROL_RETREAT_WATER_DESPAWN_TICKS = 100;
    /**
     * tryPlayVoice rolls at most once per 100 calls, succeeding when the roll is below
     * VOICE_CHANCE, so roughly 4 in 5 windows play a line.
     */
    private static final int VOICE_CHECK_TICKS = 5 * 20;
    private static final int HIT_VOICE_COOLDOWN_TICKS = 3 * 20;
    private static final double VOICE_CHANCE = 0.80D;
    private static final double RELENTLESS_NAV_SPEED = 1.80D;

    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation RUN_ANIMATION = RawAnimation.begin().thenLoop("run");
    /**
     * The idle and run clips loop; the attack clip plays once per trigger.
     */
    private static final RawAnimation ATTACK_ANIMATION = RawAnimation.begin().thenPlay("attack");

    private String renavMode = MODE_IDLE;
    /**
     * Empty means no home biome. isPlayerStillInHomeBiome then treats every player as still at
     * home.
     */
    private String homeBiome = "";
    private BlockPos homeAnchor = BlockPos.f_121853_;
    /**
     * The player chased in combat or watched in the leave and off-biome stare modes.
     */
    @Nullable
    private UUID targetPlayerUuid;
    /**
     * The last player that spotted this Renav while guarding. The guard stare and the patrol
     * retreat both act on this id.
     */
    @Nullable
    private UUID spottedPlayerUuid;

    private int attackCooldown;
    private int leaveStareTicks;
    private int unseenTicks;
    private int retreatRepathCooldown;
    private int patrolRetreatStuckTicks;
    private int patrolRetreatWaterTicks;
    private int voiceCooldownTicks;
    /**
     * Counts down only on calls where no cached victim is valid. When no victim exists, a full
     * entity scan runs at most once every 11 calls.
     */
    private int victimScanCooldown;
    @Nullable
    private LivingEntity cachedNonPlayerVictim;
    /**
     * Vec3.f_82478_ doubles as a not-yet-recorded marker, which updatePatrolRetreatStuckState
     * tests by reference.
     */
    private Vec3 patrolRetreatLastPosition = Vec3.f_82478_;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public RenavEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_ATTACK_ANIMATION_TICKS, 0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The transition of 4 given here is overwritten on each call by selectAnimation.
        controllers.add(new AnimationController<>(this, "main", 4, this::selectAnimation));
    }

    /**
     * Priority runs attack, then run, then idle. While the synced counter is above zero the attack
     * clip wins even if the mob is moving, with a short transition of 1 so the swing starts at
     * once.
     */
    private PlayState selectAnimation(AnimationState<RenavEntity> state) {
        if (this.f_19804_.m_135370_(DATA_ATTACK_ANIMATION_TICKS) > 0) {
            state.getController().transitionLength(1);
            state.setAnimation(ATTACK_ANIMATION);
            return PlayState.CONTINUE;
        }

        if (state.isMoving() || this.isActuallyMoving()) {
            state.getController().transitionLength(4);
            state.setAnimation(RUN_ANIMATION);
        } else {
            state.getController().transitionLength(6);
            state.setAnimation(IDLE_ANIMATION);
        }
        return PlayState.CONTINUE;
    }

    /**
     * Horizontal speed squared against 0.0001, meaning more than 0.01 blocks per tick. Vertical
     * motion is ignored, so a falling Renav still idles. For example, x 0.005 and z 0.008 give
     * 0.000089, which counts as not moving.
     */
    private boolean isActuallyMoving() {
        Vec3 movement = this.m_20184_();
        return (movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_) > 0.0001D;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    /**
     * Five overrides on the PathfinderMob defaults. The f_22281_ value of 10 is the damage amount
     * attackLiving passes on each hit.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22281_, 10.0D)
                .m_22268_(Attributes.f_22277_, 128.0D);
    }

    @Override
    public boolean m_142079_() {
        return false;
    }

    @Override
    public boolean m_7998_(Entity vehicle, boolean force) {
        // Only Boat vehicles are refused; every other vehicle is left to the superclass.
        if (vehicle instanceof Boat) {
            return false;
        }
        return super.m_7998_(vehicle, force);
    }

    @Override
    protected void m_8099_() {
        // These goals stay registered in all modes. The stare and combat code stops navigation and
        // zeroes horizontal motion on each call so that the stroll goal cannot carry the mob off.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.75D));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The rest runs only on the server. Changes to the synced animation counter reach the
        // client through entity data.
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Counters are lowered before the mode dispatch, so a cooldown that reaches 0 here allows
        // an attack in the same call.
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        int attackAnimationTicks = this.f_19804_.m_135370_(DATA_ATTACK_ANIMATION_TICKS);
        if (attackAnimationTicks > 0) {
            this.f_19804_.m_135381_(DATA_ATTACK_ANIMATION_TICKS, attackAnimationTicks - 1);
        }
        if (this.voiceCooldownTicks > 0) {
            this.voiceCooldownTicks--;
        }

        // Guard and patrol guard share tickGuard, which branches on the mode itself.
        if (MODE_GUARD.equals(this.renavMode) || MODE_PATROL_GUARD.equals(this.renavMode)) {
            this.tickGuard(level);
        } else if (MODE_PATROL_RETREAT.equals(this.renavMode)) {
            this.tickPatrolRetreat(level);
        } else if (MODE_COMBAT.equals(this.renavMode)) {
            this.tickCombat(level);
        } else if (MODE_LEAVE_STARE.equals(this.renavMode)) {
            this.tickLeaveStare(level);
        } else if (MODE_OFF_BIOME_STARE.equals(this.renavMode)) {
            this.tickOffBiomeStare(level);
        }
    }

    /**
     * A null biome is stored as an empty string, which disables the home-biome check. Both player
     * ids and the stare counter are reset, so an earlier spotter or target is forgotten.
     */
    public void startGuardMode(String targetBiome, BlockPos anchor) {
        this.renavMode = MODE_GUARD;
        this.homeBiome = targetBiome == null ? "" : targetBiome;
        this.homeAnchor = anchor.m_7949_();
        this.targetPlayerUuid = null;
        this.spottedPlayerUuid = null;
        this.leaveStareTicks = 0;
    }

    public void startPatrolGuardMode(String targetBiome, BlockPos anchor) {
        // Order matters: startGuardMode writes MODE_GUARD, and the next line overwrites it.
        this.startGuardMode(targetBiome, anchor);
        this.renavMode = MODE_PATROL_GUARD;
    }

    /**
     * Sets both ids to the same player. The world-data pursuit and relentless flags are left
     * untouched and are read later by tickCombat.
     */
    public void startCombatMode(ServerPlayer player) {
        this.renavMode = MODE_COMBAT;
        this.targetPlayerUuid = player.m_20148_();
        this.spottedPlayerUuid = player.m_20148_();
        this.leaveStareTicks = 0;
        BrineRoMod.LOGGER.debug("[Renav] combat_start entity={} player={}", this.m_19879_(), player.m_36316_().getName());
    }

    public boolean isGuardMode() {
        return MODE_GUARD.equals(this.renavMode);
    }

    public boolean isCombatMode() {
        return MODE_COMBAT.equals(this.renavMode);
    }

    /**
     * True for every mode but idle, the patrol modes included.
     */
    public boolean isStoryMode() {
        return !MODE_IDLE.equals(this.renavMode);
    }

    /**
     * Runs in three steps. First, a spotting player is recorded, and in patrol guard that ends the
     * call by starting a retreat. Next, any non-player victim is hunted at speed 0.95. Failing
     * that, the Renav stares at the recorded spotter. That spotter id is never cleared here, so a
     * plain guard keeps staring at the last spotter for as long as that player resolves, even once
     * they stop looking.
     */
    private void tickGuard(ServerLevel level) {
        Optional<ServerPlayer> spotted = spottedPlayer(level);
        if (spotted.isPresent()) {
            ServerPlayer player = spotted.get();
            // Logs only when the spotter changes, not on every call in which the same player is
            // seen.
            if (!player.m_20148_().equals(this.spottedPlayerUuid)) {
                BrineRoMod.LOGGER.debug("[Renav] guard_spotted entity={} player={} mode={}",
                        this.m_19879_(), player.m_36316_().getName(), this.renavMode);
            }
            this.spottedPlayerUuid = player.m_20148_();
            if (MODE_PATROL_GUARD.equals(this.renavMode)) {
                this.startPatrolRetreat(player);
                return;
            }
        }

        LivingEntity victim = nearestNonPlayerVictim(level);
        if (victim != null) {
            // Throttles the hunt log to calls where f_19797_ is a multiple of 40.
            if (this.f_19797_ % 40 == 0) {
                BrineRoMod.LOGGER.debug("[Renav] guard_hunt entity={} targetType={} targetId={} spottedPlayer={}",
                        this.m_19879_(), victim.m_6095_().m_204041_().m_205785_().m_135782_(), victim.m_19879_(),
                        this.spottedPlayerUuid == null ? "none" : this.spottedPlayerUuid);
            }
            this.attackLiving(victim, 0.95D);
            return;
        }

        ServerPlayer watched = this.resolvePlayer(level, this.spottedPlayerUuid).orElse(null);
        if (watched != null) {
            if (this.f_19797_ % 40 == 0) {
                BrineRoMod.LOGGER.debug("[Renav] guard_stare entity={} player={}", this.m_19879_(), watched.m_36316_().getName());
            }
            this.stareAt(watched);
            this.tryPlayVoice();
        }
    }

    /**
     * Flees from the recorded spotter, or else the nearest survival player. It updates stuck
     * tracking, lets the water/stuck handler relocate or despawn, and finally counts calls in
     * which no online survival player can see it. With no player at all, navigation is stopped,
     * yet the unseen count still runs toward despawn.
     */
    private void tickPatrolRetreat(ServerLevel level) {
        ServerPlayer player = this.resolvePlayer(level, this.spottedPlayerUuid)
                .or(() -> ShepherdTargeting.nearestSurvivalPlayer(level, this))
                .orElse(null);
        if (player != null) {
            this.moveAwayFromPatrolPlayer(level, player);
        } else {
            this.m_21573_().m_26573_();
        }
        this.updatePatrolRetreatStuckState();
        // Returns true only after the entity has been discarded, so the visibility check is
        // skipped for a removed entity.
        if (player != null && this.handlePatrolRetreatWaterOrStuck(level, player)) {
            return;
        }

        boolean visibleToAnyPlayer = level.m_6907_().stream()
                .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                .anyMatch(this::isPatrolSeenBy);
        // Any sighting resets the count, so the 60-call limit needs consecutive unseen calls.
        this.unseenTicks = visibleToAnyPlayer ? 0 : this.unseenTicks + 1;
        if (this.unseenTicks >= PATROL_RETREAT_UNSEEN_TICKS) {
            discardAfterPatrolRetreat(level, "unseen");
        }
    }

    /**
     * Resets every retreat counter and records the current position as the stuck reference. The
     * lookup for the tracked Shepherd plays its spotted sound only if that Shepherd was not
     * already retreating, since the flag is checked before being set. Repeat calls, such as one
     * per hit from the damage override, therefore do not replay it.
     */
    public void startPatrolRetreat(ServerPlayer player) {
        this.renavMode = MODE_PATROL_RETREAT;
        this.spottedPlayerUuid = player.m_20148_();
        this.targetPlayerUuid = null;
        this.unseenTicks = 0;
        this.retreatRepathCooldown = 0;
        this.patrolRetreatStuckTicks = 0;
        this.patrolRetreatWaterTicks = 0;
        this.patrolRetreatLastPosition = this.m_20182_();
        this.m_6710_(null);
        if (this.m_9236_() instanceof ServerLevel level) {
            ShepherdWorldData.get(level.m_7654_()).getShepherdUuid()
                    .map(level::m_8791_)
                    .filter(ShepherdEntity.class::isInstance)
                    .map(ShepherdEntity.class::cast)
                    .ifPresent(shepherd -> {
                        if (!shepherd.isPatrolRetreating()) {
                            shepherd.m_5496_(ModSounds.SPOTTED.get(), 1.0F, 1.0F);
                        }
                        shepherd.setPatrolRetreating(true);
                    });
        }
        BrineRoMod.LOGGER.info("[Renav] patrol_retreat_start entity={} player={}", this.m_19879_(), player.m_36316_().getName());
    }

    private void moveAwayFromPatrolPlayer(ServerLevel level, ServerPlayer player) {
        // Keeps facing the player while moving away.
        this.m_21563_().m_24960_(player, 30.0F, 30.0F);
        // In water the path is dropped and the cooldown cleared, which forces a fresh destination
        // search on this same call.
        if (this.isPatrolRetreatInWater()) {
            this.m_21573_().m_26573_();
            this.retreatRepathCooldown = 0;
        }
        // A new path is sought when the cooldown has reached 0 or m_26571_ on the navigation
        // returns true. Otherwise one call of the cooldown is spent.
        if (this.retreatRepathCooldown > 0 && !this.m_21573_().m_26571_()) {
            this.retreatRepathCooldown--;
            return;
        }

        // The cooldown is set before the search, so a failed search keeps the old path and still
        // waits 12 calls before trying again.
        this.retreatRepathCooldown = 12;
        this.findRetreatDestination(level, player).ifPresent(destination ->
                this.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, PATROL_RETREAT_SPEED));
    }

    /**
     * Builds a flat unit vector pointing away from the player and a perpendicular side vector. It
     * then tests 27 points: rings at 18, 26 and 34 blocks, each with side offsets from -12 to +12
     * in steps of 3. Nearer rings are tried first, and the first standable point wins. For
     * example, with the Renav at (0,64,0) and the player at (-5,64,0), away is (1,0,0) and side is
     * (0,0,1), so the first sample is x 18, z -12.
     */
    private Optional<Vec3> findRetreatDestination(ServerLevel level, ServerPlayer player) {
        Vec3 away = this.m_20182_().m_82546_(player.m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        // A squared length under 0.01 means the two are within 0.1 blocks horizontally, too close
        // to give a direction. The code falls back to the reverse of the look vector, then to +Z.
        if (away.m_82556_() < 0.01D) {
            away = this.m_20154_().m_82490_(-1.0D);
            away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        }
        if (away.m_82556_() < 0.01D) {
            away = new Vec3(0.0D, 0.0D, 1.0D);
        }
        away = away.m_82541_();
        Vec3 side = new Vec3(-away.f_82481_, 0.0D, away.f_82479_);

        for (int ring = 0; ring < 3; ring++) {
            double distance = PATROL_RETREAT_DISTANCE + ring * 8.0D;
            for (int i = -4; i <= 4; i++) {
                Vec3 sample = this.m_20182_()
                        .m_82549_(away.m_82490_(distance))
                        .m_82549_(side.m_82490_(i * 3.0D));
                // Y comes from the MOTION_BLOCKING_NO_LEAVES heightmap at the sampled column, so
                // each candidate sits on that column's surface rather than at the Renav's own
                // height.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(sample.f_82479_), Mth.m_14107_(sample.f_82481_));
                BlockPos pos = new BlockPos(Mth.m_14107_(sample.f_82479_), y, Mth.m_14107_(sample.f_82481_));
                if (this.isSimpleDryStandable(level, pos)) {
                    return Optional.of(Vec3.m_82539_(pos));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Checks fluid state at pos and the block above. It checks collision shape at pos, the block
     * above and the block below, with the test negated only for the block below. Finally it runs
     * m_45756_ on this entity's current bounding box shifted so its feet sit at the centre of pos.
     */
    private boolean isSimpleDryStandable(ServerLevel level, BlockPos pos) {
        return level.m_6425_(pos).m_76178_()
                && level.m_6425_(pos.m_7494_()).m_76178_()
                && !level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_()).m_83281_()
                && level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()
                && level.m_45756_(this, this.m_20191_().m_82386_(pos.m_123341_() + 0.5D - this.m_20185_(),
                pos.m_123342_() - this.m_20186_(),
                pos.m_123343_() + 0.5D - this.m_20189_()));
    }

    /**
     * Counts calls in which the Renav stayed within 0.05 blocks (0.0025 squared) of its reference
     * point. The reference moves only when that radius is left. A creep of 0.01 per call therefore
     * counts 4 stuck calls, then resets on the fifth, at exactly 0.05.
     */
    private void updatePatrolRetreatStuckState() {
        Vec3 current = this.m_20182_();
        // Early calls with f_19797_ of 1 or less, or a reference still holding the marker, only
        // record the position.
        if (this.f_19797_ <= 1 || patrolRetreatLastPosition == Vec3.f_82478_) {
            this.patrolRetreatLastPosition = current;
            this.patrolRetreatStuckTicks = 0;
            return;
        }
        if (current.m_82557_(patrolRetreatLastPosition) < 0.0025D) {
            this.patrolRetreatStuckTicks++;
        } else {
            this.patrolRetreatStuckTicks = 0;
            this.patrolRetreatLastPosition = current;
        }
    }

    /**
     * Relocation is tried once stuck reaches 40 calls or water reaches 30 consecutive calls, and a
     * success returns false so the rest of the retreat runs. If relocation fails while in water,
     * the water count keeps growing until 100 discards the entity, which is the only case
     * returning true.
     */
    private boolean handlePatrolRetreatWaterOrStuck(ServerLevel level, ServerPlayer player) {
        boolean inWater = this.isPatrolRetreatInWater();
        this.patrolRetreatWaterTicks = inWater ? this.patrolRetreatWaterTicks + 1 : 0;

        boolean shouldRelocate = this.patrolRetreatStuckTicks >= PATROL_RETREAT_STUCK_REPATH_TICKS
                || this.patrolRetreatWaterTicks >= PATROL_RETREAT_WATER_RELOCATE_TICKS;
        if (shouldRelocate && this.tryRelocateToDryRetreatDestination(level, player)) {
            return false;
        }

        if (this.patrolRetreatWaterTicks >= PATROL_RETREAT_WATER_DESPAWN_TICKS) {
            this.discardAfterPatrolRetreat(level, "water_stuck");
            return true;
        }
        return false;
    }

    /**
     * Teleports straight to a found dry point with m_7678_, keeping yaw and pitch. All counters
     * reset so the 40 and 30 thresholds start over. If no point is found, only the repath cooldown
     * is cleared, so moveAwayFromPatrolPlayer searches again on its next call.
     */
    private boolean tryRelocateToDryRetreatDestination(ServerLevel level, ServerPlayer player) {
        Optional<Vec3> destination = this.findRetreatDestination(level, player);
        if (destination.isEmpty()) {
            this.retreatRepathCooldown = 0;
            return false;
        }

        Vec3 target = destination.get();
        this.m_21573_().m_26573_();
        this.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, this.m_146908_(), this.m_146909_());
        this.patrolRetreatLastPosition = this.m_20182_();
        this.patrolRetreatStuckTicks = 0;
        this.patrolRetreatWaterTicks = 0;
        this.retreatRepathCooldown = 0;
        BrineRoMod.LOGGER.info("[Renav] patrol_retreat_relocated entity={} reason={} x={} y={} z={}",
                this.m_19879_(),
                this.isPatrolRetreatInWater() ? "water" : "stuck",
                Mth.m_14107_(target.f_82479_),
                Mth.m_14107_(target.f_82480_),
                Mth.m_14107_(target.f_82481_));
        return true;
    }

    /**
     * Counts as in water if m_20072_ is true or there is fluid at the feet block or the block
     * above it.
     */
    private boolean isPatrolRetreatInWater() {
        BlockPos pos = this.m_20183_();
        return this.m_20072_()
                || !this.m_9236_().m_6425_(pos).m_76178_()
                || !this.m_9236_().m_6425_(pos.m_7494_()).m_76178_();
    }

    private void discardAfterPatrolRetreat(ServerLevel level, String reason) {
        BrineRoMod.LOGGER.info("[Renav] patrol_retreat_despawn entity={} reason={}", this.m_19879_(), reason);
        this.m_5496_(ModSounds.DESPAWN.get(), 1.0F, 1.0F);
        // The world-data record is cleared before removal.
        ShepherdWorldData.get(level.m_7654_()).clearRenav(this.m_20148_());
        this.m_146870_();
    }

    /**
     * With no valid target it stops and clears its attack target but stays in combat mode,
     * retrying on every call. An off-biome pursuit begins once, when the target has left home and
     * neither relentless combat nor a pursuit is already active. Relentless combat raises the
     * chase speed from 1.05 to 1.80.
     */
    private void tickCombat(ServerLevel level) {
        ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
        ServerPlayer player = this.combatTarget(level, data).orElse(null);
        if (player == null) {
            this.m_21573_().m_26573_();
            this.m_6710_(null);
            return;
        }
        this.targetPlayerUuid = player.m_20148_();
        if (!data.isRelentlessCombatActive()
                && !data.isOffBiomePursuitActive()
                && !this.isPlayerStillInHomeBiome(level, data, player)) {
            data.beginOffBiomePursuit(player.m_20148_());
            BrineRoMod.LOGGER.debug("[Renav] off_biome_pursuit_start entity={} player={} ticks={}",
                    this.m_19879_(), player.m_36316_().getName(), data.getOffBiomePursuitTicks());
        }
        this.attackLiving(player, data.isRelentlessCombatActive() ? RELENTLESS_NAV_SPEED : 1.05D);
        this.tryPlayVoice();
    }

    /**
     * Leaves for combat as soon as any player resolves, starting an off-biome pursuit first if
     * none is running. While no player resolves it stands still, and after 600 calls without an
     * active pursuit it clears its record and removes itself.
     */
    private void tickLeaveStare(ServerLevel level) {
        this.leaveStareTicks++;
        ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
        ServerPlayer player = (data.isOffBiomePursuitActive()
                ? ShepherdTargeting.offBiomePursuitPlayer(level, data, this)
                : this.resolvePlayer(level, this.targetPlayerUuid))
                .orElse(null);
        if (player != null) {
            if (!data.isOffBiomePursuitActive()) {
                data.beginOffBiomePursuit(player.m_20148_());
            }
            this.startCombatMode(player);
            this.attackLiving(player, 1.05D);
        } else {
            this.m_21573_().m_26573_();
            this.m_6710_(null);
        }
        if (!data.isOffBiomePursuitActive() && this.leaveStareTicks >= LEAVE_STARE_TICKS) {
            ShepherdWorldData.get(level.m_7654_()).clearRenav(this.m_20148_());
            this.m_146870_();
        }
    }

    /**
     * Records the player and restarts the 600-call countdown used by tickLeaveStare.
     */
    private void startLeaveStare(ServerPlayer player) {
        this.renavMode = MODE_LEAVE_STARE;
        this.targetPlayerUuid = player.m_20148_();
        this.leaveStareTicks = 0;
        this.stareAt(player);
    }

    /**
     * A null player is allowed; the mode then just holds still. Only another start method or the
     * damage override moves the Renav out of this mode.
     */
    public void startOffBiomeStare(@Nullable ServerPlayer player) {
        this.renavMode = MODE_OFF_BIOME_STARE;
        this.targetPlayerUuid = player == null ? null : player.m_20148_();
        this.leaveStareTicks = 0;
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        if (player != null) {
            this.stareAt(player);
        }
        BrineRoMod.LOGGER.debug("[Renav] off_biome_stare_start entity={} player={}",
                this.m_19879_(), player == null ? "none" : player.m_36316_().getName());
    }

    /**
     * Each call stops pathing and zeroes horizontal velocity while keeping vertical velocity, so
     * gravity still applies. It also sets f_19812_ as stareAt does.
     */
    private void tickOffBiomeStare(ServerLevel level) {
        this.m_21573_().m_26573_();
        this.m_6710_(null);
        Vec3 motion = this.m_20184_();
        this.m_20334_(0.0D, motion.f_82480_, 0.0D);
        this.f_19812_ = true;
        this.resolvePlayer(level, this.targetPlayerUuid).ifPresent(player -> {
            this.targetPlayerUuid = player.m_20148_();
            this.stareAt(player);
        });
    }

    /**
     * Reach is 2.1 plus half the target's width. For a target 0.6 wide that gives 2.4, or 5.76
     * squared: at 6.0 squared the Renav paths closer and returns, while at 5.0 it stops and may
     * strike. A strike needs the cooldown at 0. It starts the synced animation, swings, and
     * applies damage equal to the f_22281_ attribute. The cooldown resets whether or not the
     * damage landed.
     */
    private void attackLiving(LivingEntity target, double speed) {
        this.m_6710_(target);
        this.faceTargetInstantly(target);
        this.m_21563_().m_24960_(target, 30.0F, 30.0F);
        double reach = MELEE_RANGE + target.m_20205_() * 0.5D;
        if (this.m_20280_(target) > reach * reach) {
            this.m_21573_().m_5624_(target, speed);
            return;
        }

        this.m_21573_().m_26573_();
        if (this.attackCooldown <= 0) {
            this.f_19804_.m_135381_(DATA_ATTACK_ANIMATION_TICKS, ATTACK_ANIMATION_TICKS);
            this.m_6674_(InteractionHand.MAIN_HAND);
            // The damage source is built from this mob through m_269333_. The sound and hit voice
            // play only when the damage call returns true.
            if (target.m_6469_(this.m_269291_().m_269333_(this), (float) this.m_21133_(Attributes.f_22281_))) {
                this.m_5496_(ModSounds.RENAV_ATTACK_HIT.get(), 1.35F, 0.95F + this.m_217043_().m_188501_() * 0.10F);
                this.tryPlayHitVoice();
            }
            this.attackCooldown = ATTACK_COOLDOWN_TICKS;
        }
    }

    /**
     * The cooldown is set before the roll, so a failed roll still waits the full 100 calls. Pitch
     * varies between 0.95 and 1.05.
     */
    private void tryPlayVoice() {
        if (this.voiceCooldownTicks > 0) {
            return;
        }

        this.voiceCooldownTicks = VOICE_CHECK_TICKS;
        if (this.m_217043_().m_188500_() >= VOICE_CHANCE) {
            return;
        }
        this.m_5496_(ModSounds.RENAV_VOICE.get(), 1.8F, 0.95F + this.m_217043_().m_188501_() * 0.10F);
    }

    /**
     * Skips the chance roll and uses a shorter 60-call cooldown. Both voice methods share
     * voiceCooldownTicks, so each one holds the other back.
     */
    private void tryPlayHitVoice() {
        if (this.voiceCooldownTicks > 0) {
            return;
        }
        this.voiceCooldownTicks = HIT_VOICE_COOLDOWN_TICKS;
        this.m_5496_(ModSounds.RENAV_VOICE.get(), 2.0F, 0.95F + this.m_217043_().m_188501_() * 0.10F);
    }

    /**
     * Clears the attack target and path before turning, so nothing steers the mob away from the
     * stare on this call.
     */
    private void stareAt(LivingEntity target) {
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        this.faceTargetInstantly(target);
        this.m_21563_().m_24960_(target, 30.0F, 30.0F);
        Vec3 motion = this.m_20184_();
        this.m_20334_(0.0D, motion.f_82480_, 0.0D);
        this.f_19812_ = true;
    }

    /**
     * Returns the cached victim while it stays valid. Once it becomes invalid, the cache is
     * cleared and a new scan of the inflated bounding box runs only when the scan cooldown is 0.
     * The nearest valid entity by squared distance wins, and null is returned between scans.
     */
    private LivingEntity nearestNonPlayerVictim(ServerLevel level) {
        if (this.isValidNonPlayerVictim(level, this.cachedNonPlayerVictim)) {
            return this.cachedNonPlayerVictim;
        }
        this.cachedNonPlayerVictim = null;
        if (this.victimScanCooldown > 0) {
            this.victimScanCooldown--;
            return null;
        }
        this.victimScanCooldown = 10;

        AABB box = this.m_20191_().m_82400_(HUNT_RANGE);
        this.cachedNonPlayerVictim = level.m_6443_(LivingEntity.class, box,
                        entity -> this.isValidNonPlayerVictim(level, entity))
                .stream()
                .min(Comparator.comparingDouble(this::m_20280_))
                .orElse(null);
        return this.cachedNonPlayerVictim;
    }

    /**
     * Excludes players, other Renavs, Shepherds, dead entities and anything in water, so guard
     * hunting never pulls the Renav into water.
     */
    private boolean isValidNonPlayerVictim(ServerLevel level, @Nullable LivingEntity entity) {
        return entity != null
                && entity.m_6084_()
                && entity != this
                && this.m_20280_(entity) <= HUNT_RANGE * HUNT_RANGE
                && !isWaterVictim(level, entity)
                && !(entity instanceof Player)
                && !(entity instanceof RenavEntity)
                && !(entity instanceof ShepherdEntity);
    }

    /**
     * Fluid is tested at both the feet block and the eye-height block, along with m_20072_.
     */
    private static boolean isWaterVictim(ServerLevel level, LivingEntity entity) {
        BlockPos feet = entity.m_20183_();
        BlockPos eyes = BlockPos.m_274561_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
        return entity.m_20072_()
                || !level.m_6425_(feet).m_76178_()
                || !level.m_6425_(eyes).m_76178_();
    }

    /**
     * Patrol guards use the looser isPatrolSeenBy test and plain guards use isSpottedBy. When
     * several players qualify, the nearest wins.
     */
    private Optional<ServerPlayer> spottedPlayer(ServerLevel level) {
        return level.m_6907_().stream()
                .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                .filter(player -> MODE_PATROL_GUARD.equals(this.renavMode)
                        ? this.isPatrolSeenBy(player)
                        : this.isSpottedBy(player))
                .min(Comparator.comparingDouble(this::m_20280_));
    }

    private Optional<ServerPlayer> nearestCombatPlayer(ServerLevel level, ShepherdWorldData data) {
        return ShepherdTargeting.nearestTargetForestPlayer(level, data, this);
    }

    /**
     * An active off-biome pursuit overrides everything. Otherwise the nearest target-forest player
     * is chosen, and failing that the remembered target, if it still passes isValidCombatPlayer.
     */
    private Optional<ServerPlayer> combatTarget(ServerLevel level, ShepherdWorldData data) {
        if (data.isOffBiomePursuitActive()) {
            return ShepherdTargeting.offBiomePursuitPlayer(level, data, this);
        }
        return this.nearestCombatPlayer(level, data)
                .or(() -> this.resolveCombatPlayer(level, data, this.targetPlayerUuid));
    }

    private Optional<ServerPlayer> resolveCombatPlayer(ServerLevel level, ShepherdWorldData data, @Nullable UUID playerId) {
        return this.resolvePlayer(level, playerId)
                .filter(player -> ShepherdTargeting.isValidCombatPlayer(level, data, player));
    }

    /**
     * Empty for a null id, a player who is not online, a player in another level, or one failing
     * isOnlineSurvivalPlayer.
     */
    private Optional<ServerPlayer> resolvePlayer(ServerLevel level, @Nullable UUID playerId) {
        if (playerId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(level.m_7654_().m_6846_().m_11259_(playerId))
                .filter(player -> player.m_9236_() == level)
                .filter(ShepherdTargeting::isOnlineSurvivalPlayer);
    }

    /**
     * A target forest recorded in world data takes precedence. The Renav's own homeBiome is used
     * only without one, and an empty homeBiome counts as still at home, so no pursuit starts.
     */
    private boolean isPlayerStillInHomeBiome(ServerLevel level, ShepherdWorldData data, ServerPlayer player) {
        if (data.hasTargetForest()) {
            return data.isTargetForest(ShepherdEntity.biomeIdAt(level, player.m_20183_()), player.m_20183_());
        }
        if (this.homeBiome == null || this.homeBiome.isEmpty()) {
            return true;
        }
        return this.homeBiome.equals(ShepherdEntity.biomeIdAt(level, player.m_20183_()));
    }

    /**
     * Requires a distance within 96 blocks and the player's look direction within a cone around
     * the Renav's eyes: a dot product of at least 0.55, about 57 degrees off-centre. It then needs
     * an unblocked collider ray, ignoring fluids, from eye to eye. A hit counts as clear if it
     * lies within 0.25 squared units of the end. For a Renav 10 blocks away, end squared is 100: a
     * hit at 9.99 (99.8) passes, while one at 9.9 (98.01) fails.
     */
    private boolean isSpottedBy(ServerPlayer player) {
        double distanceSqr = player.m_20280_(this);
        if (distanceSqr > 96.0D * 96.0D) {
            return false;
        }

        Vec3 look = player.m_20154_().m_82541_();
        Vec3 toRenav = this.m_146892_().m_82546_(player.m_146892_()).m_82541_();
        if (look.m_82526_(toRenav) < 0.55D) {
            return false;
        }

        Vec3 start = player.m_146892_();
        Vec3 end = this.m_146892_();
        HitResult hit = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS
                || hit.m_82450_().m_82557_(start) >= end.m_82557_(start) - 0.25D;
    }

    /**
     * Beyond 32 blocks, never. Within 16, always. Between the two, the player must look at the
     * Renav per isSpottedBy or pass m_142582_. At 20 blocks, for example, a player facing away
     * with the Renav in line of sight is still caught by the second test.
     */
    private boolean isPatrolSeenBy(ServerPlayer player) {
        double distanceSqr = player.m_20280_(this);
        if (distanceSqr > PATROL_ALERT_RANGE_SQR) {
            return false;
        }
        return distanceSqr <= PATROL_CLOSE_ALERT_RANGE_SQR
                || this.isSpottedBy(player)
                || player.m_142582_(this);
    }

    /**
     * The same yaw is written to m_146922_ and to both fields so all three agree on this call
     * instead of easing over later ticks.
     */
    private void faceTargetInstantly(LivingEntity target) {
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        // radians to degrees, float precision
        float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90.0F;
        this.m_146922_(yaw);
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
    }

    /**
     * The mode flags are captured from the mode in effect when the hit arrives. Reactions require
     * that the superclass applied the hurt, that the attacker from m_7639_ is a ServerPlayer, and
     * that the level is a server level. Patrol modes retreat. Idle returns the plain result. In
     * the STARE phase, relentless combat is triggered. Otherwise the Renav enters combat and, in
     * the four listed phases, the world data is marked combat-ready.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean patrolRenav = MODE_PATROL_GUARD.equals(this.renavMode) || MODE_PATROL_RETREAT.equals(this.renavMode);
        boolean storyRenav = MODE_GUARD.equals(this.renavMode)
                || MODE_COMBAT.equals(this.renavMode)
                || MODE_LEAVE_STARE.equals(this.renavMode)
                || MODE_OFF_BIOME_STARE.equals(this.renavMode);
        boolean hurt = super.m_6469_(source, amount);
        if (!hurt || !(source.m_7639_() instanceof ServerPlayer player) || !(this.m_9236_() instanceof ServerLevel level)) {
            return hurt;
        }

        if (patrolRenav) {
            this.startPatrolRetreat(player);
            return true;
        }
        if (!storyRenav) {
            return hurt;
        }

        ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
        if (data.getPhase() == ShepherdPhase.STARE) {
            ShepherdServerEvents.triggerRelentlessCombat(level, data, player, "renav_hurt_during_stare");
            return true;
        }

        this.startCombatMode(player);
        ShepherdPhase phase = data.getPhase();
        if (phase == ShepherdPhase.OBSERVE
                || phase == ShepherdPhase.RETREAT
                || phase == ShepherdPhase.CHASE_COUNTDOWN
                || phase == ShepherdPhase.COMBAT_READY) {
            data.markCombatReady();
        }
        return true;
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        // After the superclass drops, it records this Renav as killed, plays the death sound to
        // everyone nearby (null player), and spawns a diary note when createRenavDrop, using the
        // level random, returns one.
        super.m_7472_(source, looting, recentlyHit);
        if (this.m_9236_() instanceof ServerLevel level) {
            ShepherdWorldData.get(level.m_7654_()).markRenavKilled(this.m_20148_());
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), ModSounds.RENAV_DEATH.get(), SoundSource.HOSTILE, 1.8F, 1.0F);
            ShepherdDiaries.createRenavDrop(level.f_46441_)
                    .ifPresent(note -> level.m_7967_(new ItemEntity(level, this.m_20185_(), this.m_20186_(), this.m_20189_(), note)));
        }
    }

    /**
     * victimScanCooldown, the cached victim and the stuck reference point are not saved. Player
     * ids are written only when set, which is what makes the presence checks in load work.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("RenavMode", this.renavMode);
        tag.m_128359_("HomeBiome", this.homeBiome == null ? "" : this.homeBiome);
        tag.m_128405_("HomeX", this.homeAnchor.m_123341_());
        tag.m_128405_("HomeY", this.homeAnchor.m_123342_());
        tag.m_128405_("HomeZ", this.homeAnchor.m_123343_());
        tag.m_128405_("AttackCooldown", this.attackCooldown);
        tag.m_128405_("LeaveStareTicks", this.leaveStareTicks);
        tag.m_128405_("UnseenTicks", this.unseenTicks);
        tag.m_128405_("RetreatRepathCooldown", this.retreatRepathCooldown);
        tag.m_128405_("PatrolRetreatStuckTicks", this.patrolRetreatStuckTicks);
        tag.m_128405_("PatrolRetreatWaterTicks", this.patrolRetreatWaterTicks);
        tag.m_128405_("VoiceCooldownTicks", this.voiceCooldownTicks);
        if (this.targetPlayerUuid != null) {
            tag.m_128362_("TargetPlayer", this.targetPlayerUuid);
        }
        if (this.spottedPlayerUuid != null) {
            tag.m_128362_("SpottedPlayer", this.spottedPlayerUuid);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.renavMode = tag.m_128461_("RenavMode");
        // A missing or blank mode falls back to idle, so such a tag loads as an inert Renav.
        if (this.renavMode == null || this.renavMode.isBlank()) {
            this.renavMode = MODE_IDLE;
        }
        this.homeBiome = tag.m_128461_("HomeBiome");
        this.homeAnchor = new BlockPos(tag.m_128451_("HomeX"), tag.m_128451_("HomeY"), tag.m_128451_("HomeZ"));
        this.attackCooldown = tag.m_128451_("AttackCooldown");
        this.leaveStareTicks = tag.m_128451_("LeaveStareTicks");
        this.unseenTicks = tag.m_128451_("UnseenTicks");
        this.retreatRepathCooldown = tag.m_128451_("RetreatRepathCooldown");
        this.patrolRetreatStuckTicks = tag.m_128451_("PatrolRetreatStuckTicks");
        this.patrolRetreatWaterTicks = tag.m_128451_("PatrolRetreatWaterTicks");
        // The stuck reference is taken from the current position rather than the tag, so stuck
        // counting continues against where the entity stands when loaded.
        this.patrolRetreatLastPosition = this.m_20182_();
        this.voiceCooldownTicks = tag.m_128451_("VoiceCooldownTicks");
        this.targetPlayerUuid = tag.m_128403_("TargetPlayer") ? tag.m_128342_("TargetPlayer") : null;
        this.spottedPlayerUuid = tag.m_128403_("SpottedPlayer") ? tag.m_128342_("SpottedPlayer") : null;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Clears the world-data record only on the server and only when reason.m_146965_() is
        // true. This runs before the superclass removal.
        if (reason.m_146965_() && !this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel level) {
            ShepherdWorldData.get(level.m_7654_()).clearRenav(this.m_20148_());
        }
        super.m_142687_(reason);
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        // Only spawn-egg placement plays the spawn sound and drops the Renav straight into combat
        // against the nearest online survival player. Other spawn reasons leave it idle until a
        // start method runs.
        if (reason == MobSpawnType.SPAWN_EGG && level instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), ModSounds.RENAV_SPAWN.get(), SoundSource.HOSTILE, 2.2F, 1.0F);
            serverLevel.m_6907_().stream()
                    .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                    .min(Comparator.comparingDouble(this::m_20280_))
                    .ifPresent(this::startCombatMode);
        }
        return result;
    }
}
