/*
 * Drives a server-side forest encounter: on every 20th end-phase server tick it loads
 * ShepherdWorldData for the overworld, tracks which survival players stand in a chosen target
 * forest, advances the encounter phase, and spawns, reuses, relocates or removes one
 * ShepherdEntity and one RenavEntity to match it. Looped phase music and ambient or patrol warning
 * sounds follow the phase on each run. onLivingDeath retargets or ends the encounter when a player
 * dies. Persistent state lives in ShepherdWorldData; the static fields hold only in-memory tick
 * counters, sound cooldowns, cached entity UUIDs and next-attempt ticks that throttle costly world
 * scans and spawn searches.
 */
package com.brinero.world;

import com.brinero.BrineRoMod;
import com.brinero.command.ShepherdDebugHud;
import com.brinero.config.ShepherdConfig;
import com.brinero.entity.RenavEntity;
import com.brinero.entity.ShepherdEntity;
import com.brinero.registry.ModEntities;
import com.brinero.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * All fields are static and held only in memory, and this class never writes them to
 * ShepherdWorldData. Counters, caches and cooldowns therefore start from zero or null whenever the
 * class is loaded, while phase, timers and tracked UUIDs persist through the world data.
 */
public final class ShepherdServerEvents {
    /**
     * Every timer handed to ShepherdWorldData and every cooldown in this class is reduced by this
     * amount per run. Dividing a tick constant below by 20 gives runs, so AMBIENT_CHECK_TICKS of
     * 400 means one ambient roll per 20 runs.
     */
    private static final int UPDATE_INTERVAL_TICKS = 20;
    /**
     * Base attempt count for the random column searches: findDrySpawnNear tries 32 columns,
     * findDrySpawnRing and findCombatSpawnOutOfSight try 96, and findDrySpawnRingInTargetForest
     * tries 128 before returning empty.
     */
    private static final int SPAWN_SEARCH_ATTEMPTS = 32;
    /**
     * isDrySpawnPos tests the spawn block and the three above it (offsets 0 to 3) for free body
     * space.
     */
    private static final int SHEPHERD_BODY_CLEARANCE_BLOCKS = 4;
    /**
     * findObserverSpawnPos steps forward from 12 to 16 by 2, so only 12, 14 and 16 are sampled. A
     * candidate whose measured distance is exactly 14 loses no distance score, and each block away
     * from 14 costs 5 points.
     */
    private static final double OBSERVER_SPAWN_MIN_DISTANCE = 12.0D;
    private static final double OBSERVER_SPAWN_MAX_DISTANCE = 16.0D;
    private static final double OBSERVER_SPAWN_IDEAL_DISTANCE = 14.0D;
    /**
     * An ambient roll happens at most once per 400 ticks per player. With AMBIENT_CHANCE at 0.15,
     * that averages roughly one sound every 400 / 0.15 ≈ 2667 ticks while the player stays in a
     * valid forest.
     */
    private static final int AMBIENT_CHECK_TICKS = 400;
    /**
     * Minimum gap between patrol warnings for one player. The countdown only advances while that
     * player is within warning range of the patrol shepherd.
     */
    private static final int PATROL_WARNING_CHECK_TICKS = 600;
    /**
     * Replay intervals for the looped tracks. When the matching cooldown reaches zero the track is
     * sent again, so phase 2 music restarts every 45 runs and flee music every 30 runs while their
     * phase lasts.
     */
    private static final int PHASE2_MUSIC_LOOP_TICKS = 900;
    private static final int FLEE_MUSIC_LOOP_TICKS = 600;
    private static final double AMBIENT_CHANCE = 0.15D;
    /**
     * Kept squared, as its name says, to match the squared-distance values it is compared with; 64
     * blocks gives 4096.
     */
    private static final double PATROL_WARNING_DISTANCE_SQR = 64.0D * 64.0D;
    /**
     * Matched against the string form of a biome key such as minecraft:forest. forestBiomeIdAt
     * also accepts any biome in either of two tags, so a biome missing from this set can still
     * count as a supported forest.
     */
    private static final Set<String> SUPPORTED_FOREST_BIOMES = Set.of(
            "minecraft:forest",
            "minecraft:wooded_hills",
            "minecraft:flower_forest",
            "minecraft:birch_forest",
            "minecraft:old_growth_birch_forest",
            "minecraft:dark_forest",
            "minecraft:grove",
            "minecraft:taiga",
            "minecraft:old_growth_pine_taiga",
            "minecraft:old_growth_spruce_taiga",
            "minecraft:snowy_taiga",
            "minecraft:jungle",
            "minecraft:bamboo_jungle",
            "minecraft:sparse_jungle",
            "minecraft:savanna",
            "minecraft:savanna_plateau",
            "minecraft:windswept_savanna",
            "minecraft:meadow",
            "minecraft:windswept_forest",
            "minecraft:windswept_hills",
            "minecraft:windswept_gravelly_hills",
            "minecraft:cherry_grove"
    );
    /**
     * Remaining ticks until each player's next ambient roll. A missing entry reads as 0, so a
     * newly seen player rolls on the first eligible run. Entries are removed when the player is
     * not an online survival player.
     */
    private static final Map<UUID, Integer> AMBIENT_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Remaining ticks until each player's next patrol warning. playPatrolWarningNear also fills
     * this map when a patrol spawns, so the spawn warning counts as the last one played.
     */
    private static final Map<UUID, Integer> PATROL_WARNING_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Counts end-phase server ticks. It drives the 20-tick run interval and the 200-tick cleanup,
     * and every next...Tick field below is compared against it.
     */
    private static int tickCounter;
    /**
     * Ticks until the phase 2 track may be replayed. Set to 900 on each play, and cleared by
     * stopPhase2Music and by any run whose phase is neither COMBAT nor FLEE.
     */
    private static int phase2MusicCooldown;
    private static int fleeMusicCooldown;
    /**
     * True only when the last play reached at least one player; the play methods check it to stop
     * the other track first.
     */
    private static boolean phase2MusicActive;
    private static boolean fleeMusicActive;
    /**
     * UUID of the last untracked shepherd found by findAnyShepherd. It is reused while that entity
     * still resolves and is alive, which skips the full-world scan.
     */
    private static UUID cachedAnyShepherdUuid;
    /**
     * findAnyShepherd scans the whole level at most once until tickCounter reaches this value,
     * which is set 200 ticks after the previous scan.
     */
    private static int nextAnyShepherdScanTick;
    /**
     * Same cache and scan throttle for RenavEntity. findAnyRenavForSpawn, enforceSingleRenav and
     * onLivingDeath also write the cached UUID.
     */
    private static UUID cachedAnyRenavUuid;
    private static int nextAnyRenavScanTick;
    /**
     * Each next-attempt tick is set to tickCounter + 100 after a failed position search. The
     * matching spawn or relocation is then skipped for the next four runs and tried again on the
     * fifth.
     */
    private static int nextCombatSpawnAttemptTick;
    private static int nextRenavGuardSpawnAttemptTick;
    private static int nextRenavCombatSpawnAttemptTick;
    private static int nextShepherdRelocateAttemptTick;
    private static int nextRenavRelocateAttemptTick;

    private ShepherdServerEvents() {
    }

    /**
     * Forge calls this in both the START and END phase of each server tick, and work happens only
     * in END on every 20th counted tick. Order matters: duplicate cleanup, then player positions,
     * timers and phase changes, then music and sounds, so each sound step sees the phase chosen in
     * the same run.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        tickCounter++;
        // With UPDATE_INTERVAL_TICKS at 20, runs happen at tickCounter 20, 40, 60 and so on.
        if (tickCounter % UPDATE_INTERVAL_TICKS != 0) return;
        MinecraftServer server = event.getServer();
        // All encounter logic runs in this one level. If it is unavailable nothing is updated,
        // including the debug HUD.
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) return;
        ShepherdWorldData data = ShepherdWorldData.get(server);
        // Integer division by 24000 gives the day index handed to ensureDay; a value of 50000
        // gives day 2.
        int currentDay = (int) (overworld.m_46468_() / 24000L);
        data.ensureDay(currentDay);
        // Every tenth run (tickCounter 200, 400, ...), duplicate and locked entities are removed
        // before any phase logic reads the tracked UUIDs.
        if (tickCounter % (UPDATE_INTERVAL_TICKS * 10) == 0) {
            enforceSingleShepherd(overworld, data);
            enforceSingleRenav(overworld, data);
            enforceRenavDeathLock(overworld, data);
        }
        // During cooldown or a safe day only the debug HUD is refreshed. Player positions,
        // encounter timers, phases and sounds stay frozen, and looping music is not stopped by
        // this path.
        if (data.isInCooldown() || data.isSafeDay()) {
            ShepherdDebugHud.tick(server, data);
            return;
        }
        // updatePlayers runs before the timers, so a player entering the target forest this run
        // applies entry decay or the kill reset before the counters are reduced.
        updatePlayers(overworld, data);
        // Timers are reduced by the 20 ticks elapsed since the previous run, not by 1.
        data.decrementActiveTimer(UPDATE_INTERVAL_TICKS);
        data.tickOffBiomePursuit(UPDATE_INTERVAL_TICKS);
        if (data.isPatrolActive()) {
            data.tickPatrolTimers(UPDATE_INTERVAL_TICKS);
        }
        // updatePhase precedes the music and sound steps, so a phase change made here already
        // decides which track plays in this run.
        updatePhase(overworld, data);
        tickLoopingPhaseMusic(overworld, data);
        tickAmbientSounds(overworld, data);
        if (data.isPatrolActive()) {
            tickPatrolWarningSounds(overworld, data);
        }
        ShepherdDebugHud.tick(server, data);
    }

    /**
     * Records which survival players stand inside the target forest. A move from outside to inside
     * applies either the pending kill-reset or the usual entry decay. A player in a supported
     * forest gets a roll to mark it, but only while no encounter is running and no target forest
     * exists yet.
     */
    private static void updatePlayers(ServerLevel level, ShepherdWorldData data) {
        // Collects the UUIDs found inside the target during this run. retainPlayersInsideTarget
        // later drops every other player, including players who have left this level.
        Set<UUID> activeInsidePlayers = new HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            // Players who are not online survival players, or who stand outside a supported
            // forest, are stored as outside, so coming back later counts as a fresh entry.
            if (!ShepherdTargeting.isOnlineSurvivalPlayer(player)) {
                data.setPlayerInside(player.m_20148_(), false);
                continue;
            }
            BlockPos pos = player.m_20183_();
            Optional<String> biomeId = forestBiomeIdAt(level, pos);
            if (biomeId.isEmpty()) {
                data.setPlayerInside(player.m_20148_(), false);
                continue;
            }
            // A target forest is only rolled for while no encounter phase is set and none has been
            // chosen. Once hasTargetForest reports one, later players in this loop skip the roll.
            if (data.getPhase() == ShepherdPhase.NONE && !data.hasTargetForest()) {
                tryMarkTargetForest(level, data, player, biomeId.get(), pos);
            }
            boolean insideTarget = data.isTargetForest(biomeId.get(), pos);
            // Read before setPlayerInside overwrites the flag. Reversing the order would make
            // every entry look like a player who never left.
            boolean wasInside = data.wasPlayerInside(player.m_20148_());
            data.setPlayerInside(player.m_20148_(), insideTarget);
            if (insideTarget) {
                activeInsidePlayers.add(player.m_20148_());
            }
            // Only an outside-to-inside move counts; a player who stays inside triggers nothing. A
            // pending kill reset replaces the normal decay, so exactly one of the two is applied
            // per entry.
            if (insideTarget && !wasInside) {
                if (data.hasPlayerKillResetPending()) {
                    data.resetAfterPlayerKilledReentry(player.m_20148_());
                } else {
                    data.applyEntryDecay();
                }
            }
        }
        data.retainPlayersInsideTarget(activeInsidePlayers);
        cancelOffBiomePursuitIfTargetForestPlayerReturned(level, data);
    }

    /**
     * While an off-biome pursuit runs, any player returned by nearestTargetForestPlayer for the
     * anchor ends it. The pursuit is cancelled, the shepherd (tracked, else any found) returns to
     * COMBAT, and the tracked Renav restarts combat on that player. With no pursuit or no such
     * player nothing changes.
     */
    private static void cancelOffBiomePursuitIfTargetForestPlayerReturned(ServerLevel level, ShepherdWorldData data) {
        if (!data.isOffBiomePursuitActive()) return;
        Optional<ServerPlayer> returnedPlayer = ShepherdTargeting.nearestTargetForestPlayer(level, data, data.getAnchor().m_252807_());
        if (returnedPlayer.isEmpty()) return;
        ServerPlayer target = returnedPlayer.get();
        data.cancelOffBiomePursuitReturningToForest();
        data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid)).or(() -> findAnyShepherd(level)).ifPresent(shepherd -> {
            shepherd.setShepherdPhase(ShepherdPhase.COMBAT);
        });
        data.getRenavUuid().flatMap(uuid -> findRenav(level, uuid)).ifPresent(renav -> renav.startCombatMode(target));
        BrineRoMod.LOGGER.info("[ShepherdCombat] off_biome_pursuit_cancelled_returned_to_forest player={} anchor={} phase={}",
                target.m_36316_().getName(), data.getAnchor().m_123344_(), data.getPhase());
    }

    /**
     * Gives each online survival player an independent ambient roll every 400 ticks, but only
     * while no patrol runs and no story entity is found. Before a target forest exists any
     * supported forest qualifies; afterwards only the target forest does.
     */
    private static void tickAmbientSounds(ServerLevel level, ShepherdWorldData data) {
        // 巡逻或剧情实体存在时不播放环境音。
        if (data.isPatrolActive() || hasActiveStoryEntity(level, data)) {
            return;
        }
        for (ServerPlayer player : level.m_6907_()) {
            if (!ShepherdTargeting.isOnlineSurvivalPlayer(player)) {
                AMBIENT_COOLDOWNS.remove(player.m_20148_());
                continue;
            }
            // A missing entry gives 0 − 20 = −20, so a new player is checked at once. A stored 400
            // becomes 380, then 360, and reaches zero on the 20th run, which triggers the next
            // check.
            int cooldown = AMBIENT_COOLDOWNS.getOrDefault(player.m_20148_(), 0) - UPDATE_INTERVAL_TICKS;
            if (cooldown > 0) {
                AMBIENT_COOLDOWNS.put(player.m_20148_(), cooldown);
                continue;
            }
            Optional<String> biomeId = forestBiomeIdAt(level, player.m_20183_());
            boolean validForest = biomeId.isPresent() && (!data.hasTargetForest() || data.isTargetForest(biomeId.get(), player.m_20183_()));
            if (validForest && level.f_46441_.m_188500_() < AMBIENT_CHANCE) {
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        ModSounds.AMBIENT.get(), SoundSource.AMBIENT, 0.75F, 0.9F + level.f_46441_.m_188501_() * 0.2F);
            }
            // The cooldown resets whether the roll succeeded, failed or was skipped outside a
            // valid forest, so the next check is always 400 ticks away.
            AMBIENT_COOLDOWNS.put(player.m_20148_(), AMBIENT_CHECK_TICKS);
        }
    }

    /**
     * True if either tracked UUID resolves to a loaded entity, or if an untracked shepherd or
     * Renav is found. The untracked checks go through the throttled caches, so between scans an
     * untracked entity that is not yet cached is missed.
     */
    private static boolean hasActiveStoryEntity(ServerLevel level, ShepherdWorldData data) {
        return data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid)).isPresent()
                || data.getRenavUuid().flatMap(uuid -> findRenav(level, uuid)).isPresent()
                || findAnyShepherd(level).isPresent()
                || findAnyRenav(level).isPresent();
    }

    /**
     * Warns each survival player within 64 blocks of the patrol shepherd at most once per 600
     * ticks.
     */
    private static void tickPatrolWarningSounds(ServerLevel level, ShepherdWorldData data) {
        if (!data.isPatrolActive() || !data.hasTargetForest()) return;
        // The tracked shepherd is used whatever its phase. An untracked one is accepted only in
        // PATROL, so a stray shepherd in another phase triggers no warnings.
        Optional<ShepherdEntity> patrolShepherd = data.getShepherdUuid()
                .flatMap(uuid -> findShepherd(level, uuid))
                .or(() -> findAnyShepherd(level)
                        .filter(shepherd -> shepherd.getShepherdPhase() == ShepherdPhase.PATROL));
        if (patrolShepherd.isEmpty()) return;
        ShepherdEntity shepherd = patrolShepherd.get();
        for (ServerPlayer player : level.m_6907_()) {
            // Out-of-range players are skipped before their cooldown is touched, so their
            // countdown pauses until they come back within 64 blocks.
            if (!ShepherdTargeting.isOnlineSurvivalPlayer(player) || player.m_20280_(shepherd) > PATROL_WARNING_DISTANCE_SQR) {
                continue;
            }
            int cooldown = PATROL_WARNING_COOLDOWNS.getOrDefault(player.m_20148_(), 0) - UPDATE_INTERVAL_TICKS;
            if (cooldown > 0) {
                PATROL_WARNING_COOLDOWNS.put(player.m_20148_(), cooldown);
                continue;
            }
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    ModSounds.PATROL_WARNING.get(), SoundSource.AMBIENT, 0.9F, 1.0F);
            PATROL_WARNING_COOLDOWNS.put(player.m_20148_(), PATROL_WARNING_CHECK_TICKS);
        }
    }

    /**
     * Keeps at most one of the two tracks playing. Cooldowns fall by 20 per run and never below
     * zero, and a track is sent again to its listeners whenever its cooldown is zero while its
     * phase lasts.
     */
    private static void tickLoopingPhaseMusic(ServerLevel level, ShepherdWorldData data) {
        if (phase2MusicCooldown > 0) {
            phase2MusicCooldown = Math.max(0, phase2MusicCooldown - UPDATE_INTERVAL_TICKS);
        }
        if (fleeMusicCooldown > 0) {
            fleeMusicCooldown = Math.max(0, fleeMusicCooldown - UPDATE_INTERVAL_TICKS);
        }
        if (data.getPhase() == ShepherdPhase.COMBAT) {
            Optional<ShepherdEntity> combatShepherd = data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid));
            // A dead or dying tracked shepherd stops both tracks. If the tracked shepherd is not
            // found at all, combat music keeps playing here, unlike in the FLEE branch below.
            if (combatShepherd.isPresent() && (combatShepherd.get().m_21224_() || combatShepherd.get().isShepherdDeathAnimating())) {
                stopAllPhaseMusic(level);
                return;
            }
            if (fleeMusicActive) {
                stopFleeMusic(level);
            }
            // With a 900-tick loop the track is resent every 45 runs; playPhase2MusicNow stops
            // flee music first.
            if (phase2MusicCooldown <= 0) {
                playPhase2MusicNow(level, data);
            }
            return;
        }
        if (data.getPhase() == ShepherdPhase.FLEE) {
            // The phase 2 stop packet is sent on every FLEE run, not only the first, because
            // stopPhase2Music does not check phase2MusicActive.
            stopPhase2Music(level);
            Optional<ShepherdEntity> fleeingShepherd = data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid));
            // In FLEE, a missing, dead or dying shepherd stops all music.
            if (fleeingShepherd.isEmpty() || fleeingShepherd.get().m_21224_() || fleeingShepherd.get().isShepherdDeathAnimating()) {
                stopAllPhaseMusic(level);
                return;
            }
            if (fleeMusicCooldown <= 0) {
                playFleeMusicNow(level, data);
            }
            return;
        }
        // Any other phase stops whichever track is marked active and clears both cooldowns, so a
        // later COMBAT or FLEE run starts its track immediately.
        if (fleeMusicActive) {
            stopFleeMusic(level);
        }
        if (phase2MusicActive) {
            stopPhase2Music(level);
        }
        phase2MusicCooldown = 0;
        fleeMusicCooldown = 0;
    }

    public static void stopAllPhaseMusic(ServerLevel level) {
        stopPhase2Music(level);
        stopFleeMusic(level);
    }

    /**
     * Sends one stop packet for this sound in the HOSTILE source to every player in the level,
     * whether or not they heard it. It then clears the cooldown, so the next COMBAT run replays
     * the track from the start.
     */
    public static void stopPhase2Music(ServerLevel level) {
        ClientboundStopSoundPacket packet = new ClientboundStopSoundPacket(ModSounds.PHASE2_MUSIC.get().m_11660_(), SoundSource.HOSTILE);
        for (ServerPlayer player : level.m_6907_()) {
            player.f_8906_.m_9829_(packet);
        }
        phase2MusicCooldown = 0;
        phase2MusicActive = false;
    }

    /**
     * Same as stopPhase2Music, but for the flee track and its cooldown and flag.
     */
    public static void stopFleeMusic(ServerLevel level) {
        ClientboundStopSoundPacket packet = new ClientboundStopSoundPacket(ModSounds.FLEE.get().m_11660_(), SoundSource.HOSTILE);
        for (ServerPlayer player : level.m_6907_()) {
            player.f_8906_.m_9829_(packet);
        }
        fleeMusicCooldown = 0;
        fleeMusicActive = false;
    }

    /**
     * Stops flee music first so the two tracks never overlap. phase2MusicActive becomes true only
     * if some player received the sound, but the 900-tick cooldown is set either way, so with no
     * listeners the next attempt waits 45 runs.
     */
    public static void playPhase2MusicNow(ServerLevel level, ShepherdWorldData data) {
        if (fleeMusicActive) {
            stopFleeMusic(level);
        }
        int played = playPhaseMusicForTargets(level, data, ModSounds.PHASE2_MUSIC.get(), 1.45F);
        phase2MusicActive = played > 0;
        phase2MusicCooldown = PHASE2_MUSIC_LOOP_TICKS;
    }

    /**
     * Mirror of playPhase2MusicNow with the 600-tick flee loop; with no listeners the retry waits
     * 30 runs.
     */
    public static void playFleeMusicNow(ServerLevel level, ShepherdWorldData data) {
        if (phase2MusicActive) {
            stopPhase2Music(level);
        }
        int played = playPhaseMusicForTargets(level, data, ModSounds.FLEE.get(), 1.45F);
        fleeMusicActive = played > 0;
        fleeMusicCooldown = FLEE_MUSIC_LOOP_TICKS;
    }

    /**
     * Returns how many players were sent the sound; callers treat any nonzero count as the track
     * being active.
     */
    private static int playPhaseMusicForTargets(ServerLevel level, ShepherdWorldData data, SoundEvent sound, float volume) {
        int played = 0;
        for (ServerPlayer player : phaseMusicTargets(level, data)) {
            player.m_6330_(sound, SoundSource.HOSTILE, volume, 1.0F);
            played++;
        }
        return played;
    }

    /**
     * Chooses listeners by priority: none in COMBAT_READY; the relentless set during relentless
     * combat; only the pursuit player during an off-biome pursuit; the valid target players in
     * FLEE, if any; otherwise every player ShepherdTargeting accepts as a valid combat player.
     */
    private static List<ServerPlayer> phaseMusicTargets(ServerLevel level, ShepherdWorldData data) {
        if (data.getPhase() == ShepherdPhase.COMBAT_READY) {
            return List.of();
        }
        if (data.isRelentlessCombatActive()) {
            // UUIDs that resolve to no player, or to a player in another level or not an online
            // survival player, are dropped.
            return data.getRelentlessTargetUuids().stream()
                    .map(uuid -> level.m_7654_().m_6846_().m_11259_(uuid))
                    .filter(player -> player != null && player.m_9236_() == level)
                    .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                    .distinct()
                    .toList();
        }
        if (data.isOffBiomePursuitActive()) {
            return ShepherdTargeting.offBiomePursuitPlayer(level, data, data.getAnchor().m_252807_()).stream().toList();
        }
        if (data.getPhase() == ShepherdPhase.FLEE) {
            List<ServerPlayer> targetPlayers = data.getTargetPlayerUuids().stream()
                    .map(uuid -> level.m_7654_().m_6846_().m_11259_(uuid))
                    .filter(player -> player != null && player.m_9236_() == level)
                    .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                    .distinct()
                    .toList();
            // An empty FLEE target list falls through to the valid-combat-player query rather than
            // playing to nobody.
            if (!targetPlayers.isEmpty()) {
                return targetPlayers;
            }
        }
        return level.m_6907_().stream()
                .filter(player -> ShepherdTargeting.isValidCombatPlayer(level, data, player))
                .toList();
    }

    /**
     * Each forest key gets one roll. Success marks it as the target forest for this player and
     * records nearby forest anchors. Failure stores the key, so that forest is not rolled again
     * while the data keeps it. With SPAWN_CHANCE at 0.25, about a quarter of first entries
     * succeed.
     */
    private static void tryMarkTargetForest(ServerLevel level, ShepherdWorldData data, ServerPlayer player, String biomeId, BlockPos pos) {
        String key = data.failedForestKey(biomeId, pos);
        if (data.hasFailedForest(key)) return;
        if (level.f_46441_.m_188500_() <= ShepherdConfig.SPAWN_CHANCE.get()) {
            data.markTargetForest(biomeId, pos, player.m_20148_());
            data.setNearbyTargetForests(discoverNearbyTargetForests(level, biomeId, pos));
        } else {
            data.markFailedForest(key);
        }
    }

    /**
     * Scans a square grid around the main anchor every 96 blocks out to maxSearch in each
     * direction and keeps other supported-forest surface points as extra anchors. maxSearch is
     * max(3 × radius, 2048), so a radius of 500 gives 2048 and a radius of 1000 gives 3000. At
     * 2048 the loop visits 43 × 43 = 1849 columns, each tested by drySpawnAtColumn.
     */
    private static List<ShepherdWorldData.TargetForestAnchor> discoverNearbyTargetForests(ServerLevel level, String mainBiomeId, BlockPos mainAnchor) {
        List<ShepherdWorldData.TargetForestAnchor> candidates = new ArrayList<>();
        int radius = ShepherdConfig.FOREST_MATCH_RADIUS.get();
        int gridStep = 96;
        int duplicateDistanceSqr = 160 * 160;
        int maxSearch = Math.max(radius * 3, 2048);
        for (int dx = -maxSearch; dx <= maxSearch; dx += gridStep) {
            for (int dz = -maxSearch; dz <= maxSearch; dz += gridStep) {
                if (dx == 0 && dz == 0) continue;
                int x = mainAnchor.m_123341_() + dx;
                int z = mainAnchor.m_123343_() + dz;
                Optional<BlockPos> surface = drySpawnAtColumn(level, x, z);
                if (surface.isEmpty()) continue;
                Optional<String> biomeId = forestBiomeIdAt(level, surface.get());
                if (biomeId.isEmpty()) continue;
                BlockPos anchor = surface.get();
                // Points within 160 blocks (squared 25600) of the main anchor are dropped. The
                // same radius removes near-duplicates of anchors already kept, so within a cluster
                // the first point in scan order wins (lowest dx, then lowest dz), not the closest.
                if (mainAnchor.m_123331_(anchor) <= duplicateDistanceSqr) continue;
                boolean duplicate = candidates.stream().anyMatch(existing -> existing.anchor().m_123331_(anchor) <= duplicateDistanceSqr);
                if (!duplicate) {
                    // A candidate's biome need not match the main forest's; any supported forest
                    // biome qualifies.
                    candidates.add(new ShepherdWorldData.TargetForestAnchor(biomeId.get(), anchor.m_7949_()));
                }
            }
        }
        // Only the eight candidates nearest the main anchor are kept, ordered nearest first.
        List<ShepherdWorldData.TargetForestAnchor> anchors = candidates.stream()
                .sorted(Comparator.comparingDouble(candidate -> candidate.anchor().m_123331_(mainAnchor)))
                .limit(8)
                .toList();
        BrineRoMod.LOGGER.info("[ShepherdForest] target_forest_expanded main={} anchor={} extras={}", mainBiomeId, mainAnchor.m_123344_(), anchors.size());
        return anchors;
    }

    /**
     * Runs the same grid scan and log without storing anything in the data; the caller decides
     * what to do with the list.
     */
    public static List<ShepherdWorldData.TargetForestAnchor> discoverNearbyTargetForestsForDebug(ServerLevel level, String mainBiomeId, BlockPos mainAnchor) {
        return discoverNearbyTargetForests(level, mainBiomeId, mainAnchor);
    }

    /**
     * Takes at most one phase step per run. A pending off-biome stare reset is checked first and
     * returns if relentless combat was just triggered; otherwise the first matching branch below
     * runs. Branch order is a priority order, so patrol handling and off-biome timeouts win over
     * phase-specific steps.
     */
    private static void updatePhase(ServerLevel level, ShepherdWorldData data) {
        if (data.isOffBiomeStareResetPending() && tickRelentlessProximityTrigger(level, data)) {
            return;
        }
        // While a patrol is active, none of the phase-specific branches below are reached.
        if (data.isPatrolActive()) {
            if (data.shouldEndPatrol()) {
                endPatrol(level, data);
            } else {
                ensureTrackedEntityStillExists(level, data);
            }
        } else if (data.shouldFinishOffBiomeStare()) {
            finishOffBiomeStareTimeout(level, data);
        } else if (data.shouldFinishOffBiomePursuit()) {
            beginOffBiomeStare(level, data);
        } else if (data.getPhase() == ShepherdPhase.OBSERVATION_COUNTDOWN && data.getObservationTicks() <= 0) {
            spawnObserver(level, data);
        } else if (data.getPhase() == ShepherdPhase.OBSERVE && data.getChaseUnfoundTicks() <= 0) {
            forceObservedShepherdIntoCombat(level, data);
        } else if (data.getPhase() == ShepherdPhase.CHASE_COUNTDOWN && data.getChaseTicks() <= 0) {
            data.markCombatReady();
        } else if (data.getPhase() == ShepherdPhase.CHASE_COUNTDOWN) {
            spawnRenavGuard(level, data);
        } else if (data.getPhase() == ShepherdPhase.COMBAT_READY) {
            // spawnCombatant may move the phase to COMBAT through beginCombat. The phase is read
            // again so the Renav joins combat in the same run.
            spawnCombatant(level, data);
            if (data.getPhase() == ShepherdPhase.COMBAT
                    && data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid)).isPresent()) {
                ensureRenavCombat(level, data);
            }
        } else if (data.getPhase() == ShepherdPhase.COMBAT) {
            // Outside an off-biome pursuit, a COMBAT phase with no shepherd tracked or found falls
            // back to COMBAT_READY and spawns a replacement at once.
            if (!data.isOffBiomePursuitActive()
                    && data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid)).isEmpty()
                    && findAnyShepherd(level).isEmpty()) {
                BrineRoMod.LOGGER.warn("[ShepherdSpawn] combat_missing_shepherd request_respawn anchor={} chaseTicks={}",
                        data.getAnchor().m_123344_(), data.getChaseTicks());
                data.markCombatReady();
                spawnCombatant(level, data);
                return;
            }
            relocateCombatShepherdIfTooFar(level, data);
            ensureRenavCombat(level, data);
        } else if (data.getPhase() == ShepherdPhase.FLEE) {
            setRenavCombat(level, data);
        } else if (data.shouldEndPatrol()) {
            endPatrol(level, data);
        } else if (data.shouldStartPatrol()) {
            spawnPatrol(level, data);
        } else if (data.getPhase() == ShepherdPhase.STARE) {
            // The trigger result is ignored, so the existence check below still runs in the same
            // pass even after relentless combat starts.
            tickRelentlessProximityTrigger(level, data);
            ensureTrackedEntityStillExists(level, data);
        } else if (data.getPhase() == ShepherdPhase.OBSERVE
                || data.getPhase() == ShepherdPhase.RETREAT
                || data.getPhase() == ShepherdPhase.PATROL) {
            ensureTrackedEntityStillExists(level, data);
        }
    }

    /**
     * If the observer is still loaded, it is turned to COMBAT and the music starts at once. If it
     * is gone, the phase becomes COMBAT_READY so spawnCombatant creates a new one on a later run.
     */
    private static void forceObservedShepherdIntoCombat(ServerLevel level, ShepherdWorldData data) {
        Optional<ShepherdEntity> shepherd = data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid));
        if (shepherd.isPresent()) {
            ShepherdEntity entity = shepherd.get();
            entity.setShepherdPhase(ShepherdPhase.COMBAT);
            data.beginCombat(entity.m_20148_());
            playPhase2MusicNow(level, data);
        } else {
            data.markCombatReady();
        }
    }

    /**
     * Starts relentless combat when a target player comes within 8 blocks (squared 64) of the
     * shepherd or the tracked Renav, and returns true so updatePhase stops. The first qualifying
     * player in the level's player order wins. The reason reads, for example, stare_near_renav.
     * Only the tracked Renav is checked; there is no fallback search.
     */
    private static boolean tickRelentlessProximityTrigger(ServerLevel level, ShepherdWorldData data) {
        Optional<ShepherdEntity> shepherd = data.getShepherdUuid()
                .flatMap(uuid -> findShepherd(level, uuid))
                .or(() -> findAnyShepherd(level));
        Optional<RenavEntity> renav = data.getRenavUuid()
                .flatMap(uuid -> findRenav(level, uuid));
        double triggerDistanceSqr = 8.0D * 8.0D;
        for (ServerPlayer player : level.m_6907_()) {
            if (!ShepherdTargeting.isOnlineSurvivalPlayer(player)) continue;
            if (!isTargetPlayerForRelentlessTrigger(data, player)) continue;
            boolean nearShepherd = shepherd.map(entity -> entity.m_20280_(player) <= triggerDistanceSqr).orElse(false);
            boolean nearRenav = renav.map(entity -> entity.m_20280_(player) <= triggerDistanceSqr).orElse(false);
            if (!nearShepherd && !nearRenav) continue;
            String phaseName = data.isOffBiomePursuitActive() ? "off_biome_pursuit" : "stare";
            triggerRelentlessCombat(level, data, player, phaseName + (nearShepherd ? "_near_shepherd" : "_near_renav"));
            return true;
        }
        return false;
    }

    /**
     * Counts both the encounter's target players and the off-biome pursuit target, so a pursued
     * player missing from the target list can still trigger.
     */
    private static boolean isTargetPlayerForRelentlessTrigger(ShepherdWorldData data, ServerPlayer player) {
        UUID playerId = player.m_20148_();
        return data.getTargetPlayerUuids().contains(playerId)
                || data.getOffBiomePursuitTargetUuid().map(playerId::equals).orElse(false);
    }

    /**
     * Builds the relentless set from the target players, the pursuit target, the triggering player
     * and every player currently valid for combat; the HashSet drops duplicates. Each entity then
     * picks the relentless target nearest to itself, falling back to the triggering player, and is
     * moved closer only when 32 or more blocks away.
     */
    public static void triggerRelentlessCombat(ServerLevel level, ShepherdWorldData data, ServerPlayer player, String reason) {
        Set<UUID> targetPlayers = new HashSet<>(data.getTargetPlayerUuids());
        data.getOffBiomePursuitTargetUuid().ifPresent(targetPlayers::add);
        targetPlayers.add(player.m_20148_());
        for (ServerPlayer candidate : level.m_6907_()) {
            if (ShepherdTargeting.isValidCombatPlayer(level, data, candidate)) {
                targetPlayers.add(candidate.m_20148_());
            }
        }
        data.beginRelentlessCombat(targetPlayers);
        data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid)).or(() -> findAnyShepherd(level)).ifPresent(shepherd -> {
            ServerPlayer target = ShepherdTargeting.nearestRelentlessTarget(level, data, shepherd.m_20182_()).orElse(player);
            shepherd.setRelentlessCombat(true);
            shepherd.setShepherdPhase(ShepherdPhase.COMBAT);
            relocateShepherdIfTooFar(level, shepherd, target);
        });
        data.getRenavUuid().flatMap(uuid -> findRenav(level, uuid)).ifPresent(renav -> {
            ServerPlayer target = ShepherdTargeting.nearestRelentlessTarget(level, data, renav.m_20182_()).orElse(player);
            renav.startCombatMode(target);
            relocateRenavIfTooFar(level, renav, target);
        });
        BrineRoMod.LOGGER.info("[ShepherdCombat] relentless_start reason={} trigger={} phase={} targets={}",
                reason, player.m_36316_().getName(), data.getPhase(), targetPlayers.size());
    }

    /**
     * Before any target forest exists, every online survival player qualifies. The dead player is
     * excluded and the player nearest the given point is returned.
     */
    private static Optional<ServerPlayer> nearestTargetForestPlayerExcept(ServerLevel level, ShepherdWorldData data,
                                                                          UUID excludedPlayer, Vec3 from) {
        return level.m_6907_().stream()
                .filter(player -> !player.m_20148_().equals(excludedPlayer))
                .filter(player -> ShepherdTargeting.isOnlineSurvivalPlayer(player))
                .filter(player -> !data.hasTargetForest() || data.isTargetForest(ShepherdEntity.biomeIdAt(level, player.m_20183_()), player.m_20183_()))
                .min(Comparator.comparingDouble(player -> player.m_20238_(from)));
    }

    /**
     * Handles deaths of server players only. A death from another cause may end the encounter, and
     * a story kill in an inactive phase removes the killer. Otherwise the fight moves to the
     * nearest remaining target, or ends when none remain.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ShepherdWorldData data = ShepherdWorldData.get(level.m_7654_());
        Entity sourceEntity = event.getSource().m_7639_();
        // For deaths not caused by either story entity, only a known target dying in a
        // combat-cleanup phase matters. Music stops even when other targets remain; the cleared
        // cooldowns let tickLoopingPhaseMusic resend it to the remaining listeners on its next
        // run.
        if (!(sourceEntity instanceof ShepherdEntity) && !(sourceEntity instanceof RenavEntity)) {
            if (isKnownStoryTarget(data, player) && isCombatCleanupPhase(data)) {
                stopAllPhaseMusic(level);
                // With no other valid target left, the whole encounter is removed and the chase is
                // reset.
                if (!hasAnyValidStoryTargetExcept(level, data, player.m_20148_())) {
                    cleanupActiveEncounter(level, data, "target_player_died_without_story_killer");
                }
            }
            return;
        }
        // A story entity killing a player outside the active phases counts as stray. A killing
        // Renav in story mode, or a killing shepherd in any phase but NONE, is removed, and the
        // data is left unchanged.
        if (!isActiveStoryPhase(data)) {
            if (sourceEntity instanceof RenavEntity renav && renav.isStoryMode()) {
                renav.m_146870_();
            } else if (sourceEntity instanceof ShepherdEntity shepherd && shepherd.getShepherdPhase() != ShepherdPhase.NONE) {
                shepherd.m_146870_();
            }
            stopAllPhaseMusic(level);
            BrineRoMod.LOGGER.warn("[ShepherdCombat] ignored_story_kill_in_inactive_phase killer={} dead={} phase={}",
                    sourceEntity.getClass().getSimpleName(), player.m_36316_().getName(), data.getPhase());
            return;
        }
        // The killer itself is preferred over the tracked entity of its type. The partner falls
        // back to the tracked UUID, and for the shepherd also to any shepherd found.
        Optional<ShepherdEntity> shepherd = sourceEntity instanceof ShepherdEntity killingShepherd
                ? Optional.of(killingShepherd)
                : data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid)).or(() -> findAnyShepherd(level));
        Optional<RenavEntity> renav = sourceEntity instanceof RenavEntity killingRenav
                ? Optional.of(killingRenav)
                : data.getRenavUuid().flatMap(uuid -> findRenav(level, uuid));
        // Rebinds the data and the cache to this Renav, so a killing Renav that was not tracked
        // becomes the tracked one.
        renav.ifPresent(entity -> {
            data.beginRenav(entity.m_20148_());
            cachedAnyRenavUuid = entity.m_20148_();
        });
        // The next target is searched from the death position, always excluding the dead player:
        // among relentless targets during relentless combat, otherwise among target-forest
        // players.
        Optional<ServerPlayer> nextTarget = data.isRelentlessCombatActive()
                ? nearestRelentlessTargetExcept(level, data, player.m_20148_(), player.m_20182_())
                : nearestTargetForestPlayerExcept(level, data, player.m_20148_(), player.m_20182_());
        // With a next target the encounter goes on. The shepherd is set to COMBAT, and made
        // relentless if that mode is active, but it is not relocated. The Renav is retargeted and
        // pulled closer when 32 or more blocks away.
        if (nextTarget.isPresent()) {
            ServerPlayer target = nextTarget.get();
            shepherd.ifPresent(entity -> {
                entity.setShepherdPhase(ShepherdPhase.COMBAT);
                if (data.isRelentlessCombatActive()) {
                    entity.setRelentlessCombat(true);
                }
            });
            renav.ifPresent(entity -> {
                entity.startCombatMode(target);
                relocateRenavIfTooFar(level, entity, target);
            });
            BrineRoMod.LOGGER.info("[ShepherdCombat] player_killed_switch_target dead={} next={} phase={}",
                    player.m_36316_().getName(), target.m_36316_().getName(), data.getPhase());
            return;
        }
        // With no target left, the encounter is finished in the data before both entities play the
        // despawn sound and are removed.
        stopAllPhaseMusic(level);
        data.finishPlayerKilledByShepherd();
        shepherd.ifPresent(entity -> {
            entity.m_5496_(ModSounds.DESPAWN.get(), 1.0F, 1.0F);
            entity.m_146870_();
        });
        renav.ifPresent(entity -> {
            entity.m_5496_(ModSounds.DESPAWN.get(), 1.0F, 1.0F);
            entity.m_146870_();
        });
    }

    /**
     * A player counts if listed in any of the three target sources.
     */
    private static boolean isKnownStoryTarget(ShepherdWorldData data, ServerPlayer player) {
        UUID playerId = player.m_20148_();
        return data.getTargetPlayerUuids().contains(playerId)
                || data.getRelentlessTargetUuids().contains(playerId)
                || data.getOffBiomePursuitTargetUuid().map(playerId::equals).orElse(false);
    }

    /**
     * Which players count depends on the mode: relentless targets during relentless combat; only
     * the pursuit target during an off-biome pursuit or a pending stare reset; otherwise any
     * player valid for combat. Each candidate must resolve to an online survival player in this
     * level.
     */
    private static boolean hasAnyValidStoryTargetExcept(ServerLevel level, ShepherdWorldData data, UUID excludedPlayer) {
        if (data.isRelentlessCombatActive()) {
            return data.getRelentlessTargetUuids().stream()
                    .filter(playerId -> !playerId.equals(excludedPlayer))
                    .map(playerId -> level.m_7654_().m_6846_().m_11259_(playerId))
                    .anyMatch(player -> player != null
                            && player.m_9236_() == level
                            && ShepherdTargeting.isOnlineSurvivalPlayer(player));
        }
        if (data.isOffBiomePursuitActive() || data.isOffBiomeStareResetPending()) {
            return data.getOffBiomePursuitTargetUuid()
                    .filter(playerId -> !playerId.equals(excludedPlayer))
                    .flatMap(playerId -> Optional.ofNullable(level.m_7654_().m_6846_().m_11259_(playerId)))
                    .filter(player -> player.m_9236_() == level)
                    .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                    .isPresent();
        }
        return level.m_6907_().stream()
                .filter(player -> !player.m_20148_().equals(excludedPlayer))
                .anyMatch(player -> ShepherdTargeting.isValidCombatPlayer(level, data, player));
    }

    /**
     * Unlisted phases, such as NONE, OBSERVATION_COUNTDOWN and PATROL, return false. A story kill
     * in those phases takes the stray-kill branch of onLivingDeath, and enforceSingleRenav removes
     * story-mode Renavs during them.
     */
    private static boolean isActiveStoryPhase(ShepherdWorldData data) {
        return switch (data.getPhase()) {
            case OBSERVE, RETREAT, CHASE_COUNTDOWN, COMBAT_READY, COMBAT, STARE, FLEE -> true;
            default -> false;
        };
    }

    /**
     * Narrower than isActiveStoryPhase: a target's death from another cause is ignored during
     * OBSERVE, RETREAT and CHASE_COUNTDOWN.
     */
    private static boolean isCombatCleanupPhase(ShepherdWorldData data) {
        return switch (data.getPhase()) {
            case COMBAT_READY, COMBAT, STARE, FLEE -> true;
            default -> false;
        };
    }

    /**
     * Stops the music, removes the shepherd and the Renav (tracked, else any found), and resets
     * the chase through finishOffBiomePursuitResetChase. The log shows the phase after that reset.
     */
    private static void cleanupActiveEncounter(ServerLevel level, ShepherdWorldData data, String reason) {
        stopAllPhaseMusic(level);
        data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid)).or(() -> findAnyShepherd(level)).ifPresent(Entity::m_146870_);
        data.getRenavUuid().flatMap(uuid -> findRenav(level, uuid)).or(() -> findAnyRenav(level)).ifPresent(Entity::m_146870_);
        data.finishOffBiomePursuitResetChase();
        BrineRoMod.LOGGER.warn("[ShepherdCombat] active_encounter_cleanup reason={} resetPhase={} chaseTicks={}",
                reason, data.getPhase(), data.getChaseTicks());
    }

    /**
     * Resolves each relentless UUID except the excluded one, keeps online survival players in this
     * level, and returns the one nearest the given point, or empty.
     */
    private static Optional<ServerPlayer> nearestRelentlessTargetExcept(ServerLevel level, ShepherdWorldData data,
                                                                        UUID excludedPlayer,
                                                                        Vec3 from) {
        return data.getRelentlessTargetUuids().stream()
                .filter(playerId -> !playerId.equals(excludedPlayer))
                .map(playerId -> level.m_7654_().m_6846_().m_11259_(playerId))
                .filter(player -> player != null && player.m_9236_() == level)
                .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                .min(Comparator.comparingDouble(player -> player.m_20238_(from)));
    }

    /**
     * Needs a target-forest player near the anchor; without one, the expired countdown stays and
     * the spawn is retried each run. A loaded tracked observer means nothing to do, and a loaded
     * untracked shepherd is reused instead of spawning a second one.
     */
    private static void spawnObserver(ServerLevel level, ShepherdWorldData data) {
        Optional<ServerPlayer> player = ShepherdTargeting.nearestTargetForestPlayer(level, data, data.getAnchor().m_252807_());
        if (player.isEmpty()) return;
        if (data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid)).isPresent()) {
            return;
        }
        Optional<ShepherdEntity> existing = findAnyShepherd(level);
        if (existing.isPresent()) {
            ShepherdEntity entity = existing.get();
            entity.setShepherdPhase(ShepherdPhase.OBSERVE);
            entity.faceTargetInstantly(player.get());
            data.beginObserve(entity.m_20148_());
            // The reuse path marks the day safe and plays the spawn sound just as a fresh spawn
            // does.
            data.markSafeDayAfterObserverSpawn();
            playPhase1SpawnSoundForTargets(level, data);
            BrineRoMod.LOGGER.warn("[ShepherdSpawn] reused_existing_observer entity={} uuid={} instead_of_spawning_duplicate",
                    entity.m_19879_(), entity.m_20148_());
            return;
        }
        // findObserverSpawnPos returns only concealed points 12 to 16 blocks ahead. The surface
        // test repeats the drySpawnAtColumn check just before creation.
        Optional<BlockPos> spawnPos = findObserverSpawnPos(level, player.get());
        if (spawnPos.isEmpty()) return;
        if (!isDrySurfaceSpawnPos(level, spawnPos.get())) return;
        ShepherdEntity shepherd = ModEntities.SHEPHERD.get().m_20615_(level);
        if (shepherd == null) return;
        shepherd.m_20035_(spawnPos.get(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
        shepherd.m_6518_(level, level.m_6436_(spawnPos.get()), MobSpawnType.EVENT, null, null);
        shepherd.m_21530_();
        shepherd.setShepherdPhase(ShepherdPhase.OBSERVE);
        shepherd.faceTargetInstantly(player.get());
        shepherd.m_21563_().m_24960_(player.get(), 30.0F, 30.0F);
        // The data changes only if the level accepted the entity; otherwise the phase stays and
        // the spawn is retried on a later run.
        if (level.m_7967_(shepherd)) {
            data.beginObserve(shepherd.m_20148_());
            // The rest of the day is marked safe once the observer has appeared.
            data.markSafeDayAfterObserverSpawn();
            playPhase1SpawnSoundForTargets(level, data);
        }
    }

    /**
     * Plays the phase 1 spawn sound once to each target player and each valid combat player in
     * this level. The alreadyPlayed set keeps a player who is in both groups from hearing it
     * twice.
     */
    private static void playPhase1SpawnSoundForTargets(ServerLevel level, ShepherdWorldData data) {
        Set<UUID> alreadyPlayed = new HashSet<>();
        for (UUID playerId : data.getTargetPlayerUuids()) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            if (player == null || player.m_9236_() != level || !ShepherdTargeting.isOnlineSurvivalPlayer(player)) continue;
            if (alreadyPlayed.add(player.m_20148_())) {
                player.m_6330_(ModSounds.PHASE1_SPAWN.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
            }
        }
        for (ServerPlayer player : level.m_6907_()) {
            if (!ShepherdTargeting.isValidCombatPlayer(level, data, player)) continue;
            if (alreadyPlayed.add(player.m_20148_())) {
                player.m_6330_(ModSounds.PHASE1_SPAWN.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
            }
        }
    }

    /**
     * Works down a ladder: wait if there is no target-forest player; move a tracked shepherd that
     * already exists; adopt an untracked one; otherwise search for a spot and spawn a new one,
     * with failed searches throttled for 100 ticks. Each path that puts a shepherd into COMBAT
     * also starts phase 2 music and steers the tracked Renav.
     */
    private static void spawnCombatant(ServerLevel level, ShepherdWorldData data) {
        Optional<ServerPlayer> player = ShepherdTargeting.nearestTargetForestPlayer(level, data, data.getAnchor().m_252807_());
        if (player.isEmpty()) {
            // Runs fall on multiples of 20, so this debug line is written on every fifth run.
            if (tickCounter % 100 == 0) {
                BrineRoMod.LOGGER.debug("[ShepherdSpawn] combat_spawn_wait reason=no_target_forest_player phase={} anchor={}",
                        data.getPhase(), data.getAnchor().m_123344_());
            }
            return;
        }
        // A tracked shepherd is only pulled nearer here; its phase and the data phase are left as
        // they are.
        if (data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid)).isPresent()) {
            data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid))
                    .ifPresent(shepherd -> relocateShepherdIfTooFar(level, shepherd, player.get()));
            return;
        }
        Optional<ShepherdEntity> existing = findAnyShepherd(level);
        if (existing.isPresent()) {
            ShepherdEntity entity = existing.get();
            entity.setShepherdPhase(ShepherdPhase.COMBAT);
            data.beginCombat(entity.m_20148_());
            relocateShepherdIfTooFar(level, entity, player.get());
            playPhase2MusicNow(level, data);
            setRenavCombat(level, data, player.get());
            BrineRoMod.LOGGER.warn("[ShepherdSpawn] reused_existing_combat entity={} uuid={} instead_of_spawning_duplicate",
                    entity.m_19879_(), entity.m_20148_());
            return;
        }
        if (tickCounter < nextCombatSpawnAttemptTick) {
            return;
        }
        // Search order: an out-of-view ring 18 to 36 blocks out, then SPAWN_DISTANCE ± 6, then 10
        // ± 6 (4 to 16), then a ring 4 to 24 blocks out. The first non-empty result wins.
        Optional<BlockPos> spawnPos = findCombatSpawnOutOfSight(level, player.get())
                .or(() -> findSpawnPos(level, player.get()))
                .or(() -> findDrySpawnNear(level, player.get().m_20183_(), 10))
                .or(() -> findDrySpawnRing(level, player.get().m_20183_(), 4, 24));
        if (spawnPos.isEmpty()) {
            nextCombatSpawnAttemptTick = tickCounter + 100;
            BrineRoMod.LOGGER.warn("[ShepherdSpawn] combat_spawn_failed reason=no_dry_surface player={} playerPos={} anchor={}",
                    player.get().m_36316_().getName(), player.get().m_20183_().m_123344_(), data.getAnchor().m_123344_());
            return;
        }
        // This failure sets no wait, so the full search repeats on the next run.
        if (!isDrySurfaceSpawnPos(level, spawnPos.get())) {
            BrineRoMod.LOGGER.warn("[ShepherdSpawn] combat_spawn_failed reason=not_surface pos={} player={} anchor={}",
                    spawnPos.get().m_123344_(), player.get().m_36316_().getName(), data.getAnchor().m_123344_());
            return;
        }
        ShepherdEntity shepherd = ModEntities.SHEPHERD.get().m_20615_(level);
        if (shepherd == null) return;
        shepherd.m_20035_(spawnPos.get(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
        shepherd.m_6518_(level, level.m_6436_(spawnPos.get()), MobSpawnType.EVENT, null, null);
        shepherd.m_21530_();
        shepherd.setShepherdPhase(ShepherdPhase.COMBAT);
        // beginCombat, music and Renav steering follow only if the level accepted the entity.
        if (level.m_7967_(shepherd)) {
            data.beginCombat(shepherd.m_20148_());
            relocateShepherdIfTooFar(level, shepherd, player.get());
            playPhase2MusicNow(level, data);
            setRenavCombat(level, data, player.get());
            BrineRoMod.LOGGER.info("[ShepherdSpawn] combat_spawned entity={} uuid={} pos={} player={} anchor={}",
                    shepherd.m_19879_(),
                    shepherd.m_20148_(),
                    spawnPos.get().m_123344_(),
                    player.get().m_36316_().getName(),
                    data.getAnchor().m_123344_());
        }
    }

    /**
     * Spawns the chase-countdown guard Renav at most once per encounter. A tracked UUID blocks a
     * new spawn even when its entity is not loaded, and any loaded Renav is adopted instead.
     * Positions are tried in the target forest 32 to 64 blocks and then 16 to 48 blocks from the
     * player, then the same rings anywhere, then 18 ± 6.
     */
    private static void spawnRenavGuard(ServerLevel level, ShepherdWorldData data) {
        if (data.isRenavKilledThisEncounter()) return;
        if (data.getRenavUuid().isPresent()) {
            return;
        }
        Optional<RenavEntity> existing = findAnyRenavForSpawn(level);
        if (existing.isPresent()) {
            data.beginRenav(existing.get().m_20148_());
            return;
        }
        Optional<ServerPlayer> player = ShepherdTargeting.nearestTargetForestPlayer(level, data, data.getAnchor().m_252807_());
        if (player.isEmpty()) return;
        if (tickCounter < nextRenavGuardSpawnAttemptTick) {
            return;
        }
        Optional<BlockPos> spawnPos = findDrySpawnRingInTargetForest(level, data, player.get().m_20183_(), 32, 64)
                .or(() -> findDrySpawnRingInTargetForest(level, data, player.get().m_20183_(), 16, 48))
                .or(() -> findDrySpawnRing(level, player.get().m_20183_(), 32, 64))
                .or(() -> findDrySpawnRing(level, player.get().m_20183_(), 16, 48))
                .or(() -> findDrySpawnNear(level, player.get().m_20183_(), 18));
        if (spawnPos.isEmpty()) {
            nextRenavGuardSpawnAttemptTick = tickCounter + 100;
            BrineRoMod.LOGGER.debug("[Renav] guard_spawn_wait reason=no_valid_surface_pos player={} ranges=targetForest32-64,targetForest16-48,world32-64,world16-48",
                    player.get().m_36316_().getName());
            return;
        }
        if (!isDrySurfaceSpawnPos(level, spawnPos.get())) return;
        RenavEntity renav = ModEntities.RENAV.get().m_20615_(level);
        if (renav == null) return;
        renav.m_20035_(spawnPos.get(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
        renav.m_6518_(level, level.m_6436_(spawnPos.get()), MobSpawnType.EVENT, null, null);
        renav.m_21530_();
        // Guard mode is set before the entity is added, bound to the target biome and anchor.
        renav.startGuardMode(data.getTargetBiome(), data.getAnchor());
        if (level.m_7967_(renav)) {
            data.beginRenav(renav.m_20148_());
            playRenavSpawnSound(level, renav, player.get());
            BrineRoMod.LOGGER.info("[Renav] guard_spawned entity={} uuid={} pos={} targetBiome={} anchor={} player={} distanceSqr={}",
                    renav.m_19879_(),
                    renav.m_20148_(),
                    spawnPos.get().m_123344_(),
                    data.getTargetBiome(),
                    data.getAnchor().m_123344_(),
                    player.get().m_36316_().getName(),
                    renav.m_20280_(player.get()));
        }
    }

    /**
     * Keeps a Renav fighting beside the shepherd in COMBAT. The target is the pursuit player
     * during an off-biome pursuit, else the target-forest player nearest the anchor. A loaded
     * tracked Renav gets startCombatMode only if not already in combat, then is pulled closer when
     * far.
     */
    private static void ensureRenavCombat(ServerLevel level, ShepherdWorldData data) {
        if (data.isRenavKilledThisEncounter()) return;
        if (data.getPhase() != ShepherdPhase.COMBAT) {
            return;
        }
        if (data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid)).isEmpty()
                && findAnyShepherd(level).isEmpty()) {
            return;
        }
        Optional<ServerPlayer> player = data.isOffBiomePursuitActive()
                ? ShepherdTargeting.offBiomePursuitPlayer(level, data, data.getAnchor().m_252807_())
                : ShepherdTargeting.nearestTargetForestPlayer(level, data, data.getAnchor().m_252807_());
        if (player.isEmpty()) return;
        Optional<UUID> trackedRenavId = data.getRenavUuid();
        Optional<RenavEntity> existing = trackedRenavId.flatMap(uuid -> findRenav(level, uuid));
        if (existing.isPresent()) {
            if (!existing.get().isCombatMode()) {
                existing.get().startCombatMode(player.get());
            }
            relocateRenavIfTooFar(level, existing.get(), player.get());
            return;
        }
        // A tracked UUID whose entity is not loaded stops here, so no second Renav is spawned
        // alongside it.
        if (trackedRenavId.isPresent()) {
            return;
        }
        // With nothing tracked, a loaded Renav is adopted before a new one is spawned.
        Optional<RenavEntity> untrackedExisting = findAnyRenavForSpawn(level);
        if (untrackedExisting.isPresent()) {
            RenavEntity renav = untrackedExisting.get();
            data.beginRenav(renav.m_20148_());
            renav.startCombatMode(player.get());
            relocateRenavIfTooFar(level, renav, player.get());
            return;
        }
        spawnRenavCombat(level, data, player.get());
    }

    /**
     * Tries rings 24 to 48 and 12 to 32 blocks from the player, then 12 ± 6; a failed search waits
     * 100 ticks. Combat mode is set before the entity is added.
     */
    private static void spawnRenavCombat(ServerLevel level, ShepherdWorldData data, ServerPlayer player) {
        if (data.isRenavKilledThisEncounter()) return;
        if (data.getRenavUuid().isPresent()) {
            return;
        }
        if (tickCounter < nextRenavCombatSpawnAttemptTick) {
            return;
        }
        Optional<BlockPos> spawnPos = findDrySpawnRing(level, player.m_20183_(), 24, 48)
                .or(() -> findDrySpawnRing(level, player.m_20183_(), 12, 32))
                .or(() -> findDrySpawnNear(level, player.m_20183_(), 12));
        if (spawnPos.isEmpty()) {
            nextRenavCombatSpawnAttemptTick = tickCounter + 100;
            BrineRoMod.LOGGER.warn("[Renav] combat_spawn_failed reason=no_dry_surface player={} playerPos={} anchor={}",
                    player.m_36316_().getName(), player.m_20183_().m_123344_(), data.getAnchor().m_123344_());
            return;
        }
        RenavEntity renav = ModEntities.RENAV.get().m_20615_(level);
        if (renav == null) return;
        renav.m_20035_(spawnPos.get(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
        renav.m_6518_(level, level.m_6436_(spawnPos.get()), MobSpawnType.EVENT, null, null);
        renav.m_21530_();
        renav.startCombatMode(player);
        if (level.m_7967_(renav)) {
            data.beginRenav(renav.m_20148_());
            playRenavSpawnSound(level, renav, player);
            relocateRenavIfTooFar(level, renav, player);
            BrineRoMod.LOGGER.info("[Renav] combat_spawned entity={} uuid={} pos={} player={} anchor={}",
                    renav.m_19879_(),
                    renav.m_20148_(),
                    spawnPos.get().m_123344_(),
                    player.m_36316_().getName(),
                    data.getAnchor().m_123344_());
        }
    }

    /**
     * Picks a random target-forest anchor and gives up if any shepherd is found. Otherwise it
     * spawns a PATROL shepherd within 18 ± 6 blocks of the anchor or, failing that, 8 to 32 blocks
     * away inside the target forest. A successful spawn starts the patrol, adds a patrol Renav and
     * warns nearby players.
     */
    private static void spawnPatrol(ServerLevel level, ShepherdWorldData data) {
        BlockPos anchor = randomPatrolAnchor(level, data);
        if (findAnyShepherd(level).isPresent()) return;
        Optional<BlockPos> spawnPos = findDrySpawnNear(level, anchor, 18)
                .or(() -> findDrySpawnRingInTargetForest(level, data, anchor, 8, 32));
        if (spawnPos.isEmpty()) return;
        if (!isDrySurfaceSpawnPos(level, spawnPos.get())) return;
        ShepherdEntity shepherd = ModEntities.SHEPHERD.get().m_20615_(level);
        if (shepherd == null) return;
        shepherd.m_20035_(spawnPos.get(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
        shepherd.m_6518_(level, level.m_6436_(spawnPos.get()), MobSpawnType.EVENT, null, null);
        shepherd.m_21530_();
        shepherd.setShepherdPhase(ShepherdPhase.PATROL);
        if (level.m_7967_(shepherd)) {
            data.beginPatrol(shepherd.m_20148_());
            spawnRenavPatrol(level, data, spawnPos.get());
            playPatrolWarningNear(level, shepherd.m_20182_());
        }
    }

    /**
     * Each stored forest anchor is equally likely; with an empty list the main anchor is used.
     */
    private static BlockPos randomPatrolAnchor(ServerLevel level, ShepherdWorldData data) {
        List<ShepherdWorldData.TargetForestAnchor> anchors = data.getTargetForests();
        if (anchors.isEmpty()) {
            return data.getAnchor();
        }
        return anchors.get(level.f_46441_.m_188503_(anchors.size())).anchor();
    }

    /**
     * Plays the warning directly to each survival player within 64 blocks of the spawn point and
     * sets their cooldown to 600, so tickPatrolWarningSounds does not repeat it on the next run.
     */
    private static void playPatrolWarningNear(ServerLevel level, Vec3 position) {
        for (ServerPlayer player : level.m_6907_()) {
            if (!ShepherdTargeting.isOnlineSurvivalPlayer(player) || player.m_20238_(position) > PATROL_WARNING_DISTANCE_SQR) continue;
            player.m_6330_(ModSounds.PATROL_WARNING.get(), SoundSource.AMBIENT, 0.9F, 1.0F);
            PATROL_WARNING_COOLDOWNS.put(player.m_20148_(), PATROL_WARNING_CHECK_TICKS);
        }
    }

    /**
     * Skips the patrol start check in updatePhase but keeps the existing-shepherd check and the
     * position search.
     */
    public static void debugSpawnPatrolNow(ServerLevel level, ShepherdWorldData data) {
        spawnPatrol(level, data);
    }

    /**
     * No spawn once a Renav was killed this encounter, or while the tracked one is loaded.
     * Positions are tried within 10 ± 6 blocks of the shepherd, then within 18 ± 6 of the main
     * anchor.
     */
    private static void spawnRenavPatrol(ServerLevel level, ShepherdWorldData data, BlockPos shepherdPos) {
        if (data.isRenavKilledThisEncounter()) return;
        if (data.getRenavUuid().flatMap(uuid -> findRenav(level, uuid)).isPresent()) {
            return;
        }
        Optional<BlockPos> spawnPos = findDrySpawnNear(level, shepherdPos, 10)
                .or(() -> findDrySpawnNear(level, data.getAnchor(), 18));
        if (spawnPos.isEmpty()) return;
        if (!isDrySurfaceSpawnPos(level, spawnPos.get())) return;
        RenavEntity renav = ModEntities.RENAV.get().m_20615_(level);
        if (renav == null) return;
        renav.m_20035_(spawnPos.get(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
        renav.m_6518_(level, level.m_6436_(spawnPos.get()), MobSpawnType.EVENT, null, null);
        renav.m_21530_();
        renav.startPatrolGuardMode(data.getTargetBiome(), data.getAnchor());
        if (level.m_7967_(renav)) {
            data.beginRenav(renav.m_20148_());
            level.m_6263_(null, renav.m_20185_(), renav.m_20186_(), renav.m_20189_(),
                    ModSounds.RENAV_SPAWN.get(), SoundSource.HOSTILE, 2.2F, 1.0F);
        }
    }

    /**
     * Played once at the Renav and once at the player, so the sound also starts at the player's
     * position when the Renav spawned far away.
     */
    private static void playRenavSpawnSound(ServerLevel level, RenavEntity renav, ServerPlayer player) {
        level.m_6263_(null, renav.m_20185_(), renav.m_20186_(), renav.m_20189_(),
                ModSounds.RENAV_SPAWN.get(), SoundSource.HOSTILE, 2.2F, 1.0F);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.RENAV_SPAWN.get(), SoundSource.HOSTILE, 1.8F, 1.0F);
    }

    /**
     * Only the tracked shepherd and Renav are removed before finishPatrol updates the data.
     */
    private static void endPatrol(ServerLevel level, ShepherdWorldData data) {
        data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid)).ifPresent(Entity::m_146870_);
        data.getRenavUuid().flatMap(uuid -> findRenav(level, uuid)).ifPresent(Entity::m_146870_);
        data.finishPatrol();
    }

    /**
     * When pursuit time runs out, enters a stare at the pursuit player, or handles it as a timeout
     * with cleanup when no pursuit player is found. The shepherd (tracked, else any found) is set
     * to STARE and faced toward the target, and the tracked Renav starts its own stare at the same
     * player.
     */
    private static void beginOffBiomeStare(ServerLevel level, ShepherdWorldData data) {
        Optional<ServerPlayer> target = ShepherdTargeting.offBiomePursuitPlayer(level, data, data.getAnchor().m_252807_());
        if (target.isEmpty()) {
            BrineRoMod.LOGGER.warn("[ShepherdCombat] off_biome_pursuit_timeout_no_target_cleanup anchor={} phase={}",
                    data.getAnchor().m_123344_(), data.getPhase());
            finishOffBiomeStareTimeout(level, data);
            return;
        }
        data.beginOffBiomeStare();
        data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid)).or(() -> findAnyShepherd(level)).ifPresent(shepherd -> {
            shepherd.setShepherdPhase(ShepherdPhase.STARE);
            shepherd.m_21573_().m_26573_();
            target.ifPresent(shepherd::faceTargetInstantly);
        });
        data.getRenavUuid().flatMap(uuid -> findRenav(level, uuid)).ifPresent(renav -> renav.startOffBiomeStare(target.orElse(null)));
        BrineRoMod.LOGGER.info("[ShepherdCombat] off_biome_pursuit_timeout_enter_stare target={} stareTicks={}",
                target.map(player -> player.m_36316_().getName()).orElse("none"), data.getOffBiomePursuitTicks());
    }

    /**
     * Stops the music, plays the despawn sound on both entities and removes them, then resets the
     * chase in the data. The log shows the phase after the reset.
     */
    private static void finishOffBiomeStareTimeout(ServerLevel level, ShepherdWorldData data) {
        stopAllPhaseMusic(level);
        data.getShepherdUuid().flatMap(uuid -> findShepherd(level, uuid)).or(() -> findAnyShepherd(level)).ifPresent(shepherd -> {
            shepherd.m_5496_(ModSounds.DESPAWN.get(), 1.0F, 1.0F);
            shepherd.m_146870_();
        });
        data.getRenavUuid().flatMap(uuid -> findRenav(level, uuid)).ifPresent(renav -> {
            renav.m_5496_(ModSounds.DESPAWN.get(), 1.0F, 1.0F);
            renav.m_146870_();
        });
        data.finishOffBiomePursuitResetChase();
        BrineRoMod.LOGGER.info("[ShepherdCombat] off_biome_stare_timeout_despawn_reset_chase resetPhase={} chaseTicks={}",
                data.getPhase(), data.getChaseTicks());
    }

    /**
     * Uses the configured spawn distance with the ± 6 spread of findDrySpawnNear.
     */
    private static Optional<BlockPos> findSpawnPos(ServerLevel level, ServerPlayer player) {
        return findDrySpawnNear(level, player.m_20183_(), ShepherdConfig.SPAWN_DISTANCE.get());
    }

    /**
     * Samples 25 columns. At forward 12 the lateral limit is 6.96, giving seven offsets from −6.96
     * to 5.04; at forward 14 and 16 the limit is capped at 8, giving nine offsets each. Concealed
     * columns score 120 − 5 × |distance − 14| + 6 × cover − 1.5 × |lateral|. A column 14 away,
     * straight ahead, with cover 12 scores 192; one 16 away at lateral 8 with cover 4 scores 122.
     */
    private static Optional<BlockPos> findObserverSpawnPos(ServerLevel level, ServerPlayer player) {
        // This coarse local grid prefers concealed points about 12-16 blocks in front
        // of the player without coupling to any biome-specific prop or tree pattern.
        Vec3 look = new Vec3(player.m_20154_().f_82479_, 0.0D, player.m_20154_().f_82481_);
        // A look vector with almost no horizontal part is rebuilt from the yaw, so the forward
        // direction is never zero.
        if (look.m_82556_() < 0.01D) {
            float yaw = player.m_146908_() * ((float) Math.PI / 180.0F);
            look = new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));
        }
        look = look.m_82541_();
        // right is look turned a quarter turn in the horizontal plane; lateral offsets move along
        // it.
        Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        Vec3 origin = player.m_20182_();
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (double forward = OBSERVER_SPAWN_MIN_DISTANCE; forward <= OBSERVER_SPAWN_MAX_DISTANCE; forward += 2.0D) {
            double maxLateral = Math.min(8.0D, forward * 0.58D);
            for (double lateral = -maxLateral; lateral <= maxLateral; lateral += 2.0D) {
                Vec3 sample = origin
                        .m_82549_(look.m_82490_(forward))
                        .m_82549_(right.m_82490_(lateral));
                Optional<BlockPos> candidate = drySpawnAtColumn(level, Mth.m_14107_(sample.f_82479_), Mth.m_14107_(sample.f_82481_));
                if (candidate.isEmpty()) {
                    continue;
                }
                BlockPos pos = candidate.get();
                if (!isConcealedFromPlayer(level, player, pos)) {
                    continue;
                }
                Vec3 toCandidate = Vec3.m_82539_(pos).m_82546_(origin);
                double distance = toCandidate.m_165924_();
                // The penalty uses the sample's lateral offset, not the measured offset of the
                // chosen block.
                double lateralPenalty = Math.abs(lateral) * 1.5D;
                double distanceScore = -Math.abs(distance - OBSERVER_SPAWN_IDEAL_DISTANCE) * 5.0D;
                double coverScore = nearbyHardCover(level, pos) * 6.0D;
                double score = 120.0D + distanceScore + coverScore - lateralPenalty;
                if (score > bestScore) {
                    bestScore = score;
                    best = pos;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Examples of the spread: 10 gives 4 to 16, 18 gives 12 to 24, and 24 gives 18 to 30. Each of
     * the 32 attempts uses a random angle, and the first column passing drySpawnAtColumn is
     * returned.
     */
    public static Optional<BlockPos> findDrySpawnNear(ServerLevel level, BlockPos anchor, int spawnDistance) {
        for (int attempt = 0; attempt < SPAWN_SEARCH_ATTEMPTS; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            // 距离在 spawnDistance 上下随机浮动 6 格，最少 4 格。
            int distance = Math.max(4, spawnDistance + level.f_46441_.m_188503_(13) - 6);
            int x = anchor.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = anchor.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            Optional<BlockPos> spawn = drySpawnAtColumn(level, x, z);
            if (spawn.isPresent()) {
                return spawn;
            }
        }
        return Optional.empty();
    }

    /**
     * Distances are whole numbers spread evenly over [min, max]. With equal bounds such as 24 and
     * 24, every attempt lies exactly 24 blocks out; a max below min falls back to min only. Up to
     * 96 columns are tried.
     */
    private static Optional<BlockPos> findDrySpawnRing(ServerLevel level, BlockPos anchor, int minDistance, int maxDistance) {
        for (int attempt = 0; attempt < SPAWN_SEARCH_ATTEMPTS * 3; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            int distance = minDistance + level.f_46441_.m_188503_(Math.max(1, maxDistance - minDistance + 1));
            int x = anchor.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = anchor.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            Optional<BlockPos> spawn = drySpawnAtColumn(level, x, z);
            if (spawn.isPresent()) {
                return spawn;
            }
        }
        return Optional.empty();
    }

    /**
     * Same ring as findDrySpawnRing with 128 attempts, but a column counts only if it lies in the
     * target forest; with no target forest yet, any dry column qualifies.
     */
    private static Optional<BlockPos> findDrySpawnRingInTargetForest(ServerLevel level, ShepherdWorldData data, BlockPos anchor, int minDistance, int maxDistance) {
        for (int attempt = 0; attempt < SPAWN_SEARCH_ATTEMPTS * 4; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            int distance = minDistance + level.f_46441_.m_188503_(Math.max(1, maxDistance - minDistance + 1));
            int x = anchor.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = anchor.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            Optional<BlockPos> spawn = drySpawnAtColumn(level, x, z);
            if (spawn.isPresent()
                    && (!data.hasTargetForest() || data.isTargetForest(ShepherdEntity.biomeIdAt(level, spawn.get()), spawn.get()))) {
                return spawn;
            }
        }
        return Optional.empty();
    }

    /**
     * Distance is 18 plus 0 to 18, so 18 to 36 blocks, and the column must pass
     * isOutsidePlayerView.
     */
    private static Optional<BlockPos> findCombatSpawnOutOfSight(ServerLevel level, ServerPlayer player) {
        BlockPos anchor = player.m_20183_();
        for (int attempt = 0; attempt < SPAWN_SEARCH_ATTEMPTS * 3; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            int distance = 18 + level.f_46441_.m_188503_(19);
            int x = anchor.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = anchor.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            Optional<BlockPos> spawn = drySpawnAtColumn(level, x, z);
            if (spawn.isPresent() && isOutsidePlayerView(level, player, spawn.get())) {
                return spawn;
            }
        }
        return Optional.empty();
    }

    /**
     * Aims at a point two blocks above the column. A target straight above or below the eye counts
     * as visible, while a player with no horizontal look direction sees nothing. A dot product
     * below 0.2 with the look (more than about 78 degrees off) is out of view; otherwise the
     * target is hidden only if the ray meets a block clearly before reaching it.
     */
    private static boolean isOutsidePlayerView(ServerLevel level, ServerPlayer player, BlockPos pos) {
        Vec3 start = player.m_146892_();
        Vec3 target = Vec3.m_82539_(pos).m_82520_(0.0D, 2.0D, 0.0D);
        Vec3 toTarget = target.m_82546_(start);
        Vec3 horizontalToTarget = new Vec3(toTarget.f_82479_, 0.0D, toTarget.f_82481_);
        if (horizontalToTarget.m_82556_() < 0.01D) {
            return false;
        }
        Vec3 look = new Vec3(player.m_20154_().f_82479_, 0.0D, player.m_20154_().f_82481_);
        if (look.m_82556_() < 0.01D) {
            return true;
        }
        double dot = look.m_82541_().m_82526_(horizontalToTarget.m_82541_());
        if (dot < 0.2D) {
            return true;
        }
        HitResult hit = level.m_45547_(new ClipContext(start, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The 0.25 margin stops a hit at, or right next to, the target point from counting as
        // blocking.
        return hit.m_6662_() != HitResult.Type.MISS && hit.m_82450_().m_82557_(start) < target.m_82557_(start) - 0.25D;
    }

    /**
     * All three heights (1.0, 2.1 and 3.3 blocks above the column) must be blocked from the eye.
     * The cover score must also reach 2, which one solid block or two leaf blocks provide.
     */
    private static boolean isConcealedFromPlayer(ServerLevel level, ServerPlayer player, BlockPos pos) {
        Vec3 start = player.m_146892_();
        Vec3 base = Vec3.m_82539_(pos);
        Vec3[] targets = new Vec3[] {
                base.m_82520_(0.0D, 1.0D, 0.0D),
                base.m_82520_(0.0D, 2.1D, 0.0D),
                base.m_82520_(0.0D, 3.3D, 0.0D)
        };
        for (Vec3 target : targets) {
            HitResult hit = level.m_45547_(new ClipContext(start, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(start) >= target.m_82557_(start) - 0.25D) {
                return false;
            }
        }
        return nearbyHardCover(level, pos) >= 2;
    }

    /**
     * Checks a 7 × 7 area five blocks high, starting at the column's y and skipping the column
     * itself: 240 positions. Six solid blocks already reach the cap, so denser cover scores no
     * higher.
     */
    private static int nearbyHardCover(ServerLevel level, BlockPos center) {
        // Low-cost cover estimate around the column: leaves count 1, solid fluid-free
        // blocks count 2, capped at 12.
        int score = 0;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-3, 0, -3), center.m_7918_(3, 4, 3))) {
            if (pos.m_123341_() == center.m_123341_() && pos.m_123343_() == center.m_123343_()) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof LeavesBlock) {
                score += 1;
            } else if (state.m_60819_().m_76178_() && !state.m_60742_(level, pos, CollisionContext.m_82749_()).m_83281_()) {
                score += 2;
            }
        }
        return Math.min(score, 12);
    }

    /**
     * The MOTION_BLOCKING_NO_LEAVES heightmap skips leaves, so under a canopy the candidate is the
     * ground below the trees. The position is returned only if isDrySurfaceSpawnPos accepts it.
     */
    public static Optional<BlockPos> drySpawnAtColumn(ServerLevel level, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos pos = new BlockPos(x, y, z);
        if (isDrySurfaceSpawnPos(level, pos)) {
            return Optional.of(pos);
        }
        return Optional.empty();
    }

    /**
     * Rejects any position not exactly at the column's surface height, such as a cave floor or a
     * block one higher, before the block tests run.
     */
    public static boolean isDrySurfaceSpawnPos(ServerLevel level, BlockPos pos) {
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        return pos.m_123342_() == surfaceY
                && isDrySpawnPos(level, pos);
    }

    /**
     * Checks run cheapest first. The block below must not be leaves or one of five excluded
     * blocks, and must fail the shape test that body blocks pass. Next, pos and the three blocks
     * above must be free, then the side columns. Finally the shepherd's box at the block centre,
     * widened by 0.05 on each side, must pass the level's box test and touch no leaves.
     */
    public static boolean isDrySpawnPos(ServerLevel level, BlockPos pos) {
        BlockState ground = level.m_8055_(pos.m_7495_());
        if (ground.m_60734_() instanceof LeavesBlock
                || ground.m_60713_(Blocks.f_49990_)
                || ground.m_60713_(Blocks.f_152499_)
                || ground.m_60713_(Blocks.f_50126_)
                || ground.m_60713_(Blocks.f_50354_)
                || ground.m_60713_(Blocks.f_50568_)) {
            return false;
        }
        if (ground.m_60742_(level, pos.m_7495_(), CollisionContext.m_82749_()).m_83281_()) {
            return false;
        }
        for (int i = 0; i < SHEPHERD_BODY_CLEARANCE_BLOCKS; i++) {
            if (!isClearSpawnBodySpace(level, pos.m_6630_(i))) {
                return false;
            }
        }
        if (!hasSpawnLateralClearance(level, pos)) {
            return false;
        }

        AABB bounds = ModEntities.SHEPHERD.get().m_20680_()
                .m_20384_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D)
                .m_82377_(0.05D, 0.0D, 0.05D);
        return level.m_45772_(bounds) && !boundsTouchLeaves(level, bounds);
    }

    /**
     * A body block is free only if it is not leaves, not the excluded block, and passes both the
     * fluid test and the shape test.
     */
    private static boolean isClearSpawnBodySpace(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !(state.m_60734_() instanceof LeavesBlock)
                && !state.m_60713_(Blocks.f_152499_)
                && level.m_6425_(pos).m_76178_()
                && state.m_60742_(level, pos, CollisionContext.m_82749_()).m_83281_();
    }

    /**
     * Returns false at the first blocked position among the eight tested.
     */
    private static boolean hasSpawnLateralClearance(ServerLevel level, BlockPos pos) {
        // The four neighbouring columns must be clear for two blocks up.
        BlockPos[] checks = new BlockPos[] {
                pos.m_122012_(),
                pos.m_122019_(),
                pos.m_122029_(),
                pos.m_122024_()
        };
        for (BlockPos check : checks) {
            for (int i = 0; i < 2; i++) {
                if (!isClearSpawnBodySpace(level, check.m_6630_(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Floors each corner of the box and tests every block in the inclusive range, so a block that
     * the box edge only reaches also counts.
     */
    private static boolean boundsTouchLeaves(ServerLevel level, AABB bounds) {
        int minX = Mth.m_14107_(bounds.f_82288_);
        int minY = Mth.m_14107_(bounds.f_82289_);
        int minZ = Mth.m_14107_(bounds.f_82290_);
        int maxX = Mth.m_14107_(bounds.f_82291_);
        int maxY = Mth.m_14107_(bounds.f_82292_);
        int maxZ = Mth.m_14107_(bounds.f_82293_);
        for (BlockPos check : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (level.m_8055_(check).m_60734_() instanceof LeavesBlock) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the tracked shepherd UUID no longer resolves, the phase is closed. A patrol finishes. A
     * stare either times out with cleanup (when an off-biome reset is pending) or finishes. Every
     * other calling phase ends as a retreat. With no tracked UUID nothing happens.
     */
    private static void ensureTrackedEntityStillExists(ServerLevel level, ShepherdWorldData data) {
        Optional<UUID> shepherdId = data.getShepherdUuid();
        if (shepherdId.isPresent() && findShepherd(level, shepherdId.get()).isEmpty()) {
            if (data.isPatrolActive()) {
                data.finishPatrol();
            } else if (data.getPhase() == ShepherdPhase.STARE) {
                if (data.isOffBiomeStareResetPending()) {
                    finishOffBiomeStareTimeout(level, data);
                } else {
                    data.finishStare();
                }
            } else {
                data.finishRetreat();
            }
        }
    }

    /**
     * Finds every live shepherd in the level through a box spanning ±30,000,000 horizontally and
     * the full build height. With two or more, the tracked one is kept if present, else the lowest
     * entity id, and the rest are removed.
     */
    private static void enforceSingleShepherd(ServerLevel level, ShepherdWorldData data) {
        List<ShepherdEntity> shepherds = level.m_6443_(
                ShepherdEntity.class,
                new AABB(
                        -30_000_000.0D, level.m_141937_(), -30_000_000.0D,
                        30_000_000.0D, level.m_151558_(), 30_000_000.0D
                ),
                shepherd -> shepherd.m_6084_() && !shepherd.m_213877_()
        );
        if (shepherds.size() <= 1) return;
        Optional<UUID> trackedId = data.getShepherdUuid();
        ShepherdEntity keeper = trackedId
                .flatMap(uuid -> shepherds.stream().filter(shepherd -> shepherd.m_20148_().equals(uuid)).findFirst())
                .orElseGet(() -> shepherds.stream()
                        .min(Comparator.comparingInt(Entity::m_19879_))
                        .orElse(shepherds.get(0)));
        int removed = 0;
        for (ShepherdEntity shepherd : shepherds) {
            if (shepherd == keeper) continue;
            shepherd.m_146870_();
            removed++;
        }
        if (removed > 0) {
            // Keep the surviving shepherd bound to an ongoing combat.
            if (data.getPhase() == ShepherdPhase.COMBAT) {
                keeper.setShepherdPhase(ShepherdPhase.COMBAT);
                data.beginCombat(keeper.m_20148_());
            }
            BrineRoMod.LOGGER.warn("[ShepherdSpawn] duplicate_cleanup keptEntity={} keptUuid={} removed={}",
                    keeper.m_19879_(), keeper.m_20148_(), removed);
        }
    }

    /**
     * Outside an active phase, or during cooldown or a safe day, every story-mode Renav is removed
     * and other Renavs are left. In an active phase the keeper is chosen the same way as for the
     * shepherd and is bound in the data and cache on every call, even when it is the only one; the
     * rest are removed.
     */
    private static void enforceSingleRenav(ServerLevel level, ShepherdWorldData data) {
        List<RenavEntity> renavs = loadedRenavs(level);
        if (renavs.isEmpty()) return;
        if (!isActiveStoryPhase(data) || data.isInCooldown() || data.isSafeDay()) {
            int removed = 0;
            for (RenavEntity renav : renavs) {
                if (renav.isStoryMode()) {
                    renav.m_146870_();
                    removed++;
                }
            }
            if (removed > 0) {
                cachedAnyRenavUuid = null;
                BrineRoMod.LOGGER.warn("[Renav] stale_story_cleanup phase={} removed={}", data.getPhase(), removed);
            }
            return;
        }
        Optional<UUID> trackedId = data.getRenavUuid();
        RenavEntity keeper = trackedId
                .flatMap(uuid -> renavs.stream().filter(renav -> renav.m_20148_().equals(uuid)).findFirst())
                .orElseGet(() -> renavs.stream()
                        .min(Comparator.comparingInt(Entity::m_19879_))
                        .orElse(renavs.get(0)));
        data.beginRenav(keeper.m_20148_());
        cachedAnyRenavUuid = keeper.m_20148_();
        int removed = 0;
        for (RenavEntity renav : renavs) {
            if (renav == keeper) continue;
            renav.m_146870_();
            removed++;
        }
        if (removed > 0) {
            BrineRoMod.LOGGER.warn("[Renav] duplicate_cleanup keptEntity={} keptUuid={} removed={}",
                    keeper.m_19879_(), keeper.m_20148_(), removed);
        }
    }

    /**
     * While the data records a Renav killed this encounter, every live Renav found is removed,
     * whether in story mode or not, on each tenth run.
     */
    private static void enforceRenavDeathLock(ServerLevel level, ShepherdWorldData data) {
        if (!data.isRenavKilledThisEncounter()) return;
        List<RenavEntity> renavs = level.m_6443_(
                RenavEntity.class,
                new AABB(
                        -30_000_000.0D, level.m_141937_(), -30_000_000.0D,
                        30_000_000.0D, level.m_151558_(), 30_000_000.0D
                ),
                renav -> renav.m_6084_() && !renav.m_213877_()
        );
        if (renavs.isEmpty()) return;
        for (RenavEntity renav : renavs) {
            renav.m_146870_();
        }
        BrineRoMod.LOGGER.warn("[Renav] killed_encounter_cleanup removed={}", renavs.size());
    }

    /**
     * Picks the pursuit player during an off-biome pursuit, else the target-forest player nearest
     * the anchor, and does nothing when neither is found.
     */
    private static void setRenavCombat(ServerLevel level, ShepherdWorldData data) {
        Optional<ServerPlayer> player = data.isOffBiomePursuitActive()
                ? ShepherdTargeting.offBiomePursuitPlayer(level, data, data.getAnchor().m_252807_())
                : ShepherdTargeting.nearestTargetForestPlayer(level, data, data.getAnchor().m_252807_());
        player.ifPresent(target -> setRenavCombat(level, data, target));
    }

    /**
     * Only the tracked Renav is affected. startCombatMode is called only when it is not already in
     * combat, but the Renav is still pulled closer when far.
     */
    private static void setRenavCombat(ServerLevel level, ShepherdWorldData data, ServerPlayer player) {
        data.getRenavUuid().flatMap(uuid -> findRenav(level, uuid)).ifPresent(renav -> {
            if (!renav.isCombatMode()) {
                renav.startCombatMode(player);
            }
            relocateRenavIfTooFar(level, renav, player);
        });
    }

    /**
     * Same player choice as setRenavCombat; the shepherd is the tracked one or, failing that, any
     * shepherd found.
     */
    private static void relocateCombatShepherdIfTooFar(ServerLevel level, ShepherdWorldData data) {
        Optional<ServerPlayer> player = data.isOffBiomePursuitActive()
                ? ShepherdTargeting.offBiomePursuitPlayer(level, data, data.getAnchor().m_252807_())
                : ShepherdTargeting.nearestTargetForestPlayer(level, data, data.getAnchor().m_252807_());
        if (player.isEmpty()) return;
        data.getShepherdUuid()
                .flatMap(uuid -> findShepherd(level, uuid))
                .or(() -> findAnyShepherd(level))
                .ifPresent(shepherd -> relocateShepherdIfTooFar(level, shepherd, player.get()));
    }

    /**
     * Only a living COMBAT shepherd 32 or more blocks away (squared 1024) is moved, and not during
     * a 100-tick wait. Targets are exactly 24 blocks out, then 20 to 28, then 24 ± 6 — all under
     * 32, so the next run does not move it again. If every search fails, the 100-tick wait starts.
     */
    private static void relocateShepherdIfTooFar(ServerLevel level, ShepherdEntity shepherd, ServerPlayer player) {
        if (shepherd.m_21224_() || shepherd.isShepherdDeathAnimating()) {
            return;
        }
        if (shepherd.getShepherdPhase() != ShepherdPhase.COMBAT) {
            return;
        }
        if (shepherd.m_20280_(player) < 32.0D * 32.0D) {
            return;
        }
        if (tickCounter < nextShepherdRelocateAttemptTick) {
            return;
        }
        Optional<BlockPos> targetPos = findDrySpawnRing(level, player.m_20183_(), 24, 24)
                .or(() -> findDrySpawnRing(level, player.m_20183_(), 20, 28))
                .or(() -> findDrySpawnNear(level, player.m_20183_(), 24));
        if (targetPos.isEmpty() || !isDrySurfaceSpawnPos(level, targetPos.get())) {
            nextShepherdRelocateAttemptTick = tickCounter + 100;
            BrineRoMod.LOGGER.warn("[ShepherdCombat] shepherd_relocate_failed reason=no_dry_surface entity={} player={} distanceSqr={}",
                    shepherd.m_19879_(), player.m_36316_().getName(), shepherd.m_20280_(player));
            return;
        }
        BlockPos pos = targetPos.get();
        shepherd.m_21573_().m_26573_();
        shepherd.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, shepherd.m_146908_(), shepherd.m_146909_());
        shepherd.setShepherdPhase(ShepherdPhase.COMBAT);
        shepherd.faceTargetInstantly(player);
        BrineRoMod.LOGGER.debug("[ShepherdCombat] shepherd_relocated entity={} player={} pos={} distanceSqr={}",
                shepherd.m_19879_(),
                player.m_36316_().getName(),
                pos.m_123344_(),
                shepherd.m_20280_(player));
    }

    /**
     * Same distance rule and search as relocateShepherdIfTooFar, but with no life or phase check,
     * and startCombatMode is called with this player after the move. A separate wait field means a
     * failed shepherd move does not delay a Renav move.
     */
    private static void relocateRenavIfTooFar(ServerLevel level, RenavEntity renav, ServerPlayer player) {
        if (renav.m_20280_(player) < 32.0D * 32.0D) {
            return;
        }
        if (tickCounter < nextRenavRelocateAttemptTick) {
            return;
        }
        Optional<BlockPos> targetPos = findDrySpawnRing(level, player.m_20183_(), 24, 24)
                .or(() -> findDrySpawnRing(level, player.m_20183_(), 20, 28))
                .or(() -> findDrySpawnNear(level, player.m_20183_(), 24));
        if (targetPos.isEmpty() || !isDrySurfaceSpawnPos(level, targetPos.get())) {
            nextRenavRelocateAttemptTick = tickCounter + 100;
            BrineRoMod.LOGGER.warn("[Renav] combat_relocate_failed reason=no_dry_surface entity={} player={} distanceSqr={}",
                    renav.m_19879_(), player.m_36316_().getName(), renav.m_20280_(player));
            return;
        }
        BlockPos pos = targetPos.get();
        renav.m_21573_().m_26573_();
        renav.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, renav.m_146908_(), renav.m_146909_());
        renav.startCombatMode(player);
        BrineRoMod.LOGGER.debug("[Renav] combat_relocated entity={} player={} pos={} distanceSqr={}",
                renav.m_19879_(),
                player.m_36316_().getName(),
                pos.m_123344_(),
                renav.m_20280_(player));
    }

    /**
     * Returns empty when the UUID resolves to nothing or to an entity of another type, because
     * instanceof is false for null.
     */
    private static Optional<ShepherdEntity> findShepherd(ServerLevel level, UUID uuid) {
        if (level.m_8791_(uuid) instanceof ShepherdEntity shepherd) {
            return Optional.of(shepherd);
        }
        return Optional.empty();
    }

    /**
     * Returns the cached untracked shepherd while it is still alive and present. Otherwise it
     * scans the whole level at most once every 200 ticks and returns empty between scans. The scan
     * keeps the lowest entity id and caches its UUID, or clears the cache when none exists.
     */
    private static Optional<ShepherdEntity> findAnyShepherd(ServerLevel level) {
        if (cachedAnyShepherdUuid != null
                && level.m_8791_(cachedAnyShepherdUuid) instanceof ShepherdEntity shepherd
                && shepherd.m_6084_()
                && !shepherd.m_213877_()) {
            return Optional.of(shepherd);
        }
        if (tickCounter < nextAnyShepherdScanTick) {
            return Optional.empty();
        }
        nextAnyShepherdScanTick = tickCounter + 200;
        Optional<ShepherdEntity> found = level.m_6443_(
                ShepherdEntity.class,
                new AABB(
                        -30_000_000.0D, level.m_141937_(), -30_000_000.0D,
                        30_000_000.0D, level.m_151558_(), 30_000_000.0D
                ),
                shepherd -> shepherd.m_6084_() && !shepherd.m_213877_()
        ).stream().min(Comparator.comparingInt(Entity::m_19879_));
        cachedAnyShepherdUuid = found.map(Entity::m_20148_).orElse(null);
        return found;
    }

    private static Optional<RenavEntity> findRenav(ServerLevel level, UUID uuid) {
        if (level.m_8791_(uuid) instanceof RenavEntity renav) {
            return Optional.of(renav);
        }
        return Optional.empty();
    }

    /**
     * Same cache-then-throttled-scan rule as findAnyShepherd, applied to RenavEntity.
     */
    private static Optional<RenavEntity> findAnyRenav(ServerLevel level) {
        if (cachedAnyRenavUuid != null
                && level.m_8791_(cachedAnyRenavUuid) instanceof RenavEntity renav
                && renav.m_6084_()
                && !renav.m_213877_()) {
            return Optional.of(renav);
        }
        if (tickCounter < nextAnyRenavScanTick) {
            return Optional.empty();
        }
        nextAnyRenavScanTick = tickCounter + 200;
        Optional<RenavEntity> found = level.m_6443_(
                RenavEntity.class,
                new AABB(
                        -30_000_000.0D, level.m_141937_(), -30_000_000.0D,
                        30_000_000.0D, level.m_151558_(), 30_000_000.0D
                ),
                renav -> renav.m_6084_() && !renav.m_213877_()
        ).stream().min(Comparator.comparingInt(Entity::m_19879_));
        cachedAnyRenavUuid = found.map(Entity::m_20148_).orElse(null);
        return found;
    }

    /**
     * Always scans immediately, ignoring the throttle, so a spawn decision sees every loaded
     * Renav. It refreshes the cache and postpones the next throttled scan by 200 ticks.
     */
    private static Optional<RenavEntity> findAnyRenavForSpawn(ServerLevel level) {
        Optional<RenavEntity> found = loadedRenavs(level).stream()
                .min(Comparator.comparingInt(Entity::m_19879_));
        cachedAnyRenavUuid = found.map(Entity::m_20148_).orElse(null);
        nextAnyRenavScanTick = tickCounter + 200;
        return found;
    }

    /**
     * Same level-wide box and liveness filter as the other scans, with no ordering.
     */
    private static List<RenavEntity> loadedRenavs(ServerLevel level) {
        return level.m_6443_(
                RenavEntity.class,
                new AABB(
                        -30_000_000.0D, level.m_141937_(), -30_000_000.0D,
                        30_000_000.0D, level.m_151558_(), 30_000_000.0D
                ),
                renav -> renav.m_6084_() && !renav.m_213877_()
        );
    }

    /**
     * Only the level with key Level.f_46428_, the one onServerTick uses, can hold a supported
     * forest; other levels return empty. A biome counts if its key string is in
     * SUPPORTED_FOREST_BIOMES or it carries either of two tags. A matching biome without a key is
     * reported as minecraft:unknown.
     */
    private static Optional<String> forestBiomeIdAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46472_().equals(Level.f_46428_)) {
            return Optional.empty();
        }
        Holder<Biome> biomeHolder = level.m_204166_(pos);
        Optional<String> biomeId = biomeHolder.m_203543_().map(key -> key.m_135782_().toString());
        boolean supportedForest = biomeId.map(SUPPORTED_FOREST_BIOMES::contains).orElse(false)
                || biomeHolder.m_203656_(BiomeTags.f_207611_)
                || biomeHolder.m_203656_(BiomeTags.f_207609_);
        if (!supportedForest) {
            return Optional.empty();
        }
        return biomeId.or(() -> Optional.of(new ResourceLocation("minecraft", "unknown").toString()));
    }
}
