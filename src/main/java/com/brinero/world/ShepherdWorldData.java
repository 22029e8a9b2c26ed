/*
 * Holds the world-wide state of the shepherd encounter and saves it with the overworld's saved
 * data: the current day, the phase, the chosen target forest anchors, several tick countdowns, the
 * tracked entity and player ids, and the cooldown and safe-day markers. Callers fetch the single
 * instance through get, call ensureDay each day, feed elapsed ticks into the decrement and tick
 * methods, and move the phase forward through the begin, finish and mark methods. Each of these
 * edits fields in place and then calls m_77762_. load and m_7176_ mirror each other over the same
 * tag keys, and load also repairs older or patrol-era saves.
 */
package com.brinero.world;

import com.brinero.config.ShepherdConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class ShepherdWorldData extends SavedData {
    private static final String DATA_NAME = "brinero_shepherd_state";
    /**
     * Default observation countdown. load uses it when ObservationTicks is missing, and
     * clampLegacyTimersToCurrentConfig can lower it to the configured base.
     */
    public static final int OBSERVATION_BASE_TICKS = 3600;
    public static final int CHASE_BASE_TICKS = 2400;
    /**
     * Pursuit budget that beginOffBiomePursuit grants only when no pursuit ticks remain;
     * OFF_BIOME_STARE_TICKS is the shorter budget beginOffBiomeStare sets.
     */
    public static final int OFF_BIOME_PURSUIT_TICKS = 1200;
    public static final int OFF_BIOME_STARE_TICKS = 600;
    private static final boolean PATROL_ENABLED = false;

    /**
     * Starts at -1 so that the first ensureDay call with a real day takes the beginNewDay path and
     * resets everything.
     */
    private int day = -1;
    private ShepherdPhase phase = ShepherdPhase.NONE;
    /**
     * An empty string means no forest has been chosen; hasTargetForest and getTargetForests test
     * for that emptiness.
     */
    private String targetBiome = "";
    private BlockPos anchor = BlockPos.f_121853_;
    /**
     * Forests matched by isTargetForest. setNearbyTargetForests caps the list at 9 entries, and
     * markTargetForest cuts it to the single primary anchor.
     */
    private final List<TargetForestAnchor> targetForests = new ArrayList<>();
    private int observationTicks = OBSERVATION_BASE_TICKS;
    private int chaseTicks = CHASE_BASE_TICKS;
    /**
     * 1200 ticks, which is 60 seconds at 20 ticks per second. load, reset and the phase methods
     * replace it with the configured CHASE_UNFOUND_SECONDS times 20.
     */
    private int chaseUnfoundTicks = 20 * 60;
    /**
     * A cooldown lasts up to and including this day number; -1 leaves no cooldown once day is 0 or
     * later.
     */
    private int cooldownUntilDay = -1;
    /**
     * The day on which isSafeDay reports true. reset leaves it alone, so it outlives the day
     * rollover that markSafeDayAfterObserverSpawn aims at.
     */
    private int safeDay = -1;
    private int patrolCooldownTicks = 20 * 60 * 5;
    private int patrolLifetimeTicks;
    private boolean patrolActive;
    private int offBiomePursuitTicks;
    private UUID shepherdUuid;
    private UUID renavUuid;
    private UUID offBiomePursuitTargetUuid;
    private boolean playerKillResetPending;
    private boolean renavKilledThisEncounter;
    private boolean offBiomeStareResetPending;
    /**
     * Players currently inside the target forest. The observation and chase timers run only while
     * this set is non-empty.
     */
    private final Set<UUID> playersInsideTarget = new HashSet<>();
    /**
     * Every player who has entered the target forest during the encounter. Unlike
     * playersInsideTarget, leaving the forest does not remove a player from it.
     */
    private final Set<UUID> targetPlayerUuids = new HashSet<>();
    /**
     * Players hunted in relentless combat. While relentless combat is active, setPlayerInside adds
     * each entering player to it.
     */
    private final Set<UUID> relentlessTargetUuids = new HashSet<>();
    /**
     * Keys built by failedForestKey, so that a forest cell that failed once can be skipped for the
     * rest of the day.
     */
    private final Set<String> failedForestKeys = new HashSet<>();

    /**
     * Fetches the shared instance from the data storage of the level looked up with
     * Level.f_46428_. load is passed to decode a stored tag and the no-argument constructor is
     * passed for a fresh one. It throws when that level is missing, so it must not run before the
     * server has loaded it.
     */
    public static ShepherdWorldData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) {
            throw new IllegalStateException("Overworld is not available for Shepherd world data");
        }
        return overworld.m_8895_().m_164861_(
                ShepherdWorldData::load,
                ShepherdWorldData::new,
                DATA_NAME
        );
    }

    /**
     * Rebuilds state from a tag. Timers whose keys are missing fall back to their base constants,
     * or to the config for the unfound timer. Unparsable UUID strings and anchors with an empty
     * biome are dropped silently. At the end, timers that exceed the current config are cut down.
     */
    public static ShepherdWorldData load(CompoundTag tag) {
        ShepherdWorldData data = new ShepherdWorldData();
        data.day = tag.m_128451_("Day");
        data.phase = readPhase(tag.m_128461_("Phase"));
        data.targetBiome = tag.m_128461_("TargetBiome");
        data.anchor = new BlockPos(tag.m_128451_("AnchorX"), tag.m_128451_("AnchorY"), tag.m_128451_("AnchorZ"));
        // The m_128441_ check on the key tells a stored value apart from a missing one. The
        // observation, chase, unfound, cooldown, safe-day and patrol-cooldown timers each use this
        // check before m_128451_.
        data.observationTicks = tag.m_128441_("ObservationTicks") ? tag.m_128451_("ObservationTicks") : OBSERVATION_BASE_TICKS;
        data.chaseTicks = tag.m_128441_("ChaseTicks") ? tag.m_128451_("ChaseTicks") : CHASE_BASE_TICKS;
        data.chaseUnfoundTicks = tag.m_128441_("ChaseUnfoundTicks")
                ? tag.m_128451_("ChaseUnfoundTicks")
                : ShepherdConfig.CHASE_UNFOUND_SECONDS.get() * 20;
        data.cooldownUntilDay = tag.m_128441_("CooldownUntilDay") ? tag.m_128451_("CooldownUntilDay") : -1;
        data.safeDay = tag.m_128441_("SafeDay") ? tag.m_128451_("SafeDay") : -1;
        data.patrolCooldownTicks = tag.m_128441_("PatrolCooldownTicks") ? tag.m_128451_("PatrolCooldownTicks") : 20 * 60 * 5;
        data.patrolLifetimeTicks = tag.m_128451_("PatrolLifetimeTicks");
        // A patrol is never resumed from disk; the flag is forced off whatever the tag says.
        data.patrolActive = false;
        // Saves from a patrol phase fall back to the countdown or to no phase at all
        if (data.phase == ShepherdPhase.PATROL) {
            // At this point only targetBiome has been read, because the TargetForests list is
            // loaded further down. The choice between the countdown and no phase therefore rests
            // on targetBiome alone.
            data.phase = data.hasTargetForest() ? ShepherdPhase.OBSERVATION_COUNTDOWN : ShepherdPhase.NONE;
        }
        data.offBiomePursuitTicks = tag.m_128451_("OffBiomePursuitTicks");
        data.playerKillResetPending = tag.m_128471_("PlayerKillResetPending");
        data.renavKilledThisEncounter = tag.m_128471_("RenavKilledThisEncounter");
        data.offBiomeStareResetPending = tag.m_128471_("OffBiomeStareResetPending");
        if (tag.m_128403_("ShepherdUuid")) {
            data.shepherdUuid = tag.m_128342_("ShepherdUuid");
        }
        if (tag.m_128403_("RenavUuid")) {
            data.renavUuid = tag.m_128342_("RenavUuid");
        }
        // Reads the raw Phase string again, because data.phase may already have been rewritten
        // from PATROL above. Entity ids saved during a patrol are dropped so that no patrol entity
        // is re-attached.
        if (tag.m_128471_("PatrolActive") || readPhase(tag.m_128461_("Phase")) == ShepherdPhase.PATROL) {
            data.shepherdUuid = null;
            data.renavUuid = null;
            data.patrolLifetimeTicks = 0;
        }
        if (tag.m_128403_("OffBiomePursuitTarget")) {
            data.offBiomePursuitTargetUuid = tag.m_128342_("OffBiomePursuitTarget");
        }
        // A single RelentlessTarget id is also accepted and merged with the RelentlessTargets list
        // read below. m_7176_ writes only the list.
        if (tag.m_128403_("RelentlessTarget")) {
            data.relentlessTargetUuids.add(tag.m_128342_("RelentlessTarget"));
        }

        ListTag targetPlayers = tag.m_128437_("TargetPlayers", 8);
        for (int i = 0; i < targetPlayers.size(); i++) {
            try {
                data.targetPlayerUuids.add(UUID.fromString(targetPlayers.m_128778_(i)));
            } catch (IllegalArgumentException ignored) {
            }
        }

        ListTag relentlessTargets = tag.m_128437_("RelentlessTargets", 8);
        for (int i = 0; i < relentlessTargets.size(); i++) {
            try {
                data.relentlessTargetUuids.add(UUID.fromString(relentlessTargets.m_128778_(i)));
            } catch (IllegalArgumentException ignored) {
            }
        }

        ListTag anchors = tag.m_128437_("TargetForests", 10);
        for (int i = 0; i < anchors.size(); i++) {
            CompoundTag anchorTag = anchors.m_128728_(i);
            String biomeId = anchorTag.m_128461_("Biome");
            // Anchors with an empty biome id are skipped, which keeps every stored anchor
            // matchable by biome.
            if (!biomeId.isEmpty()) {
                data.targetForests.add(new TargetForestAnchor(
                        biomeId,
                        new BlockPos(anchorTag.m_128451_("X"), anchorTag.m_128451_("Y"), anchorTag.m_128451_("Z"))
                ));
            }
        }
        // When no anchor list was stored but a primary biome was, the primary biome and anchor
        // become the only target forest.
        if (data.targetForests.isEmpty() && !data.targetBiome.isEmpty()) {
            data.targetForests.add(new TargetForestAnchor(data.targetBiome, data.anchor));
        }

        ListTag players = tag.m_128437_("PlayersInsideTarget", 8);
        for (int i = 0; i < players.size(); i++) {
            try {
                data.playersInsideTarget.add(UUID.fromString(players.m_128778_(i)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Failed-forest keys are stored as plain strings and go back in without validation.
        ListTag failed = tag.m_128437_("FailedForestKeys", 8);
        for (int i = 0; i < failed.size(); i++) {
            data.failedForestKeys.add(failed.m_128778_(i));
        }
        // Runs before the data is handed out, so a config that lowered the bases since the save
        // takes effect at once.
        data.clampLegacyTimersToCurrentConfig();
        return data;
    }

    /**
     * Writes every field under the keys that load reads. Null UUIDs are left out and not written
     * as placeholders, which is why load checks for their presence with m_128403_.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Day", day);
        tag.m_128359_("Phase", phase.name());
        tag.m_128359_("TargetBiome", targetBiome);
        tag.m_128405_("AnchorX", anchor.m_123341_());
        tag.m_128405_("AnchorY", anchor.m_123342_());
        tag.m_128405_("AnchorZ", anchor.m_123343_());
        ListTag anchors = new ListTag();
        for (TargetForestAnchor targetForest : targetForests) {
            CompoundTag anchorTag = new CompoundTag();
            anchorTag.m_128359_("Biome", targetForest.biomeId());
            anchorTag.m_128405_("X", targetForest.anchor().m_123341_());
            anchorTag.m_128405_("Y", targetForest.anchor().m_123342_());
            anchorTag.m_128405_("Z", targetForest.anchor().m_123343_());
            anchors.add(anchorTag);
        }
        tag.m_128365_("TargetForests", anchors);
        tag.m_128405_("ObservationTicks", observationTicks);
        tag.m_128405_("ChaseTicks", chaseTicks);
        tag.m_128405_("ChaseUnfoundTicks", chaseUnfoundTicks);
        tag.m_128405_("CooldownUntilDay", cooldownUntilDay);
        tag.m_128405_("SafeDay", safeDay);
        tag.m_128405_("PatrolCooldownTicks", patrolCooldownTicks);
        tag.m_128405_("PatrolLifetimeTicks", patrolLifetimeTicks);
        tag.m_128379_("PatrolActive", patrolActive);
        tag.m_128405_("OffBiomePursuitTicks", offBiomePursuitTicks);
        tag.m_128379_("PlayerKillResetPending", playerKillResetPending);
        tag.m_128379_("RenavKilledThisEncounter", renavKilledThisEncounter);
        tag.m_128379_("OffBiomeStareResetPending", offBiomeStareResetPending);
        if (shepherdUuid != null) {
            tag.m_128362_("ShepherdUuid", shepherdUuid);
        }
        if (renavUuid != null) {
            tag.m_128362_("RenavUuid", renavUuid);
        }
        if (offBiomePursuitTargetUuid != null) {
            tag.m_128362_("OffBiomePursuitTarget", offBiomePursuitTargetUuid);
        }

        ListTag targetPlayers = new ListTag();
        for (UUID playerId : targetPlayerUuids) {
            targetPlayers.add(StringTag.m_129297_(playerId.toString()));
        }
        tag.m_128365_("TargetPlayers", targetPlayers);

        ListTag relentlessTargets = new ListTag();
        for (UUID playerId : relentlessTargetUuids) {
            relentlessTargets.add(StringTag.m_129297_(playerId.toString()));
        }
        tag.m_128365_("RelentlessTargets", relentlessTargets);

        ListTag players = new ListTag();
        for (UUID playerId : playersInsideTarget) {
            players.add(StringTag.m_129297_(playerId.toString()));
        }
        tag.m_128365_("PlayersInsideTarget", players);
        ListTag failed = new ListTag();
        for (String key : failedForestKeys) {
            failed.add(StringTag.m_129297_(key));
        }
        tag.m_128365_("FailedForestKeys", failed);
        return tag;
    }

    /**
     * A repeat call for the same day only cuts the timers down to the current config. A different
     * day, earlier or later, resets the encounter through beginNewDay.
     */
    public void ensureDay(int currentDay) {
        if (day == currentDay) {
            clampLegacyTimersToCurrentConfig();
            return;
        }
        beginNewDay(currentDay);
    }

    /**
     * Lowers stored timers to the current config bases and never raises them. For example,
     * ObservationTicks 3600 with a configured base of 2400 becomes 2400, while 1800 stays 1800.
     * m_77762_ is called only when some value actually dropped.
     */
    private void clampLegacyTimersToCurrentConfig() {
        boolean changed = false;
        int observationBase = ShepherdConfig.observationBaseTicks();
        int chaseBase = ShepherdConfig.chaseBaseTicks();
        int chaseUnfoundBase = ShepherdConfig.CHASE_UNFOUND_SECONDS.get() * 20;
        if (observationTicks > observationBase) {
            observationTicks = observationBase;
            changed = true;
        }
        if (chaseTicks > chaseBase) {
            chaseTicks = chaseBase;
            changed = true;
        }
        if (chaseUnfoundTicks > chaseUnfoundBase) {
            chaseUnfoundTicks = chaseUnfoundBase;
            changed = true;
        }
        if (changed) {
            m_77762_();
        }
    }

    /**
     * Resets the encounter but keeps the current day number, and it always clears the cooldown.
     */
    public void resetForDebug() {
        reset(day, false);
    }

    private void beginNewDay(int day) {
        // A cooldown survives the rollover while it still covers the new day. For example,
        // cooldownUntilDay 13 is kept on days 11 to 13 and cleared on day 14.
        boolean keepCooldown = cooldownUntilDay >= day;
        reset(day, keepCooldown);
    }

    /**
     * Returns every encounter field to its base value and sets the day. safeDay is deliberately
     * left as it is, and the cooldown is cleared only when keepCooldown is false.
     */
    private void reset(int day, boolean keepCooldown) {
        this.day = day;
        this.phase = ShepherdPhase.NONE;
        this.targetBiome = "";
        this.anchor = BlockPos.f_121853_;
        this.targetForests.clear();
        this.observationTicks = ShepherdConfig.observationBaseTicks();
        this.chaseTicks = ShepherdConfig.chaseBaseTicks();
        this.chaseUnfoundTicks = ShepherdConfig.CHASE_UNFOUND_SECONDS.get() * 20;
        this.shepherdUuid = null;
        this.renavUuid = null;
        this.playersInsideTarget.clear();
        this.targetPlayerUuids.clear();
        this.relentlessTargetUuids.clear();
        this.failedForestKeys.clear();
        this.playerKillResetPending = false;
        this.renavKilledThisEncounter = false;
        this.patrolCooldownTicks = 20 * 60 * 5;
        this.patrolLifetimeTicks = 0;
        this.patrolActive = false;
        this.offBiomePursuitTicks = 0;
        this.offBiomePursuitTargetUuid = null;
        this.offBiomeStareResetPending = false;
        if (!keepCooldown) {
            this.cooldownUntilDay = -1;
        }
        m_77762_();
    }

    /**
     * True from the day a cooldown starts up to and including cooldownUntilDay.
     */
    public boolean isInCooldown() {
        return cooldownUntilDay >= day;
    }

    /**
     * A cooldown takes priority, so a safe day that falls inside a cooldown reports false.
     */
    public boolean isSafeDay() {
        return !isInCooldown() && safeDay == day;
    }

    /**
     * Either a primary biome or at least one anchor is enough. This covers saves that hold only
     * targetBiome and saves that hold only the list.
     */
    public boolean hasTargetForest() {
        return !targetBiome.isEmpty() || !targetForests.isEmpty();
    }

    /**
     * A position matches when its biome id equals an anchor's biome exactly and the m_123331_
     * result for that anchor is at most the squared FOREST_MATCH_RADIUS. For example, a radius of
     * 64 gives a limit of 4096.
     */
    public boolean isTargetForest(String biomeId, BlockPos pos) {
        if (!hasTargetForest()) {
            return false;
        }
        int radius = ShepherdConfig.FOREST_MATCH_RADIUS.get();
        int radiusSqr = radius * radius;
        for (TargetForestAnchor targetForest : getTargetForests()) {
            if (targetForest.biomeId().equals(biomeId) && targetForest.anchor().m_123331_(pos) <= radiusSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an unmodifiable snapshot, so callers cannot edit the stored list. When the list is
     * empty but targetBiome is set, it returns the primary pair as a single entry.
     */
    public List<TargetForestAnchor> getTargetForests() {
        if (targetForests.isEmpty() && !targetBiome.isEmpty()) {
            return List.of(new TargetForestAnchor(targetBiome, anchor));
        }
        return List.copyOf(targetForests);
    }

    public int getTargetForestCount() {
        return getTargetForests().size();
    }

    /**
     * Picks the anchor with the smallest m_123331_ to pos. With no forests at all it returns the
     * anchor field, which reset and startCooldown set to BlockPos.f_121853_.
     */
    public BlockPos nearestTargetForestAnchor(BlockPos pos) {
        return getTargetForests().stream()
                .min(Comparator.comparingDouble(target -> target.anchor().m_123331_(pos)))
                .map(TargetForestAnchor::anchor)
                .orElse(anchor);
    }

    /**
     * Rebuilds the anchor list: the primary forest goes first, then nearby forests in the order
     * given. Entries with an empty biome are skipped, as are entries that lie close to an accepted
     * anchor of the same biome. Intake stops once 9 anchors are held.
     */
    public void setNearbyTargetForests(List<TargetForestAnchor> nearbyForests) {
        targetForests.clear();
        if (!targetBiome.isEmpty()) {
            targetForests.add(new TargetForestAnchor(targetBiome, anchor));
        }
        // Anchors of the same biome closer than 160 blocks count as duplicates
        double duplicateDistanceSqr = 25600.0;
        for (TargetForestAnchor targetForest : nearbyForests) {
            if (targetForest.biomeId().isEmpty()) {
                continue;
            }
            // The duplicate test also covers the primary anchor added above, so a nearby copy of
            // the primary forest is not added twice.
            boolean duplicate = targetForests.stream().anyMatch(existing -> existing.biomeId().equals(targetForest.biomeId())
                    && existing.anchor().m_123331_(targetForest.anchor()) <= duplicateDistanceSqr);
            if (!duplicate && targetForests.size() < 9) {
                targetForests.add(new TargetForestAnchor(targetForest.biomeId(), targetForest.anchor().m_7949_()));
            }
        }
        m_77762_();
    }

    /**
     * Buckets a position into a grid cell of FOREST_MATCH_RADIUS blocks on x and z; y is ignored.
     * For example, with radius 64, biome b and x=130, z=-10, the key is "b:2:-1". floorDiv rounds
     * negative values down, and a radius of 0 makes floorDiv throw ArithmeticException.
     */
    public String failedForestKey(String biomeId, BlockPos pos) {
        int radius = ShepherdConfig.FOREST_MATCH_RADIUS.get();
        return biomeId + ":" + Math.floorDiv(pos.m_123341_(), radius) + ":" + Math.floorDiv(pos.m_123343_(), radius);
    }

    public boolean hasFailedForest(String key) {
        return failedForestKeys.contains(key);
    }

    public void markFailedForest(String key) {
        failedForestKeys.add(key);
        m_77762_();
    }

    /**
     * Starts a new encounter in this forest. The anchor list shrinks to this one anchor, every
     * countdown returns to its config base, the entity ids and pursuit state are cleared, and
     * firstPlayer becomes the only inside and target player. The cooldown, safe day and failed
     * keys stay as they are.
     */
    public void markTargetForest(String biomeId, BlockPos anchor, UUID firstPlayer) {
        this.targetBiome = biomeId;
        this.anchor = anchor.m_7949_();
        this.targetForests.clear();
        this.targetForests.add(new TargetForestAnchor(biomeId, this.anchor));
        this.phase = ShepherdPhase.OBSERVATION_COUNTDOWN;
        this.observationTicks = ShepherdConfig.observationBaseTicks();
        this.chaseTicks = ShepherdConfig.chaseBaseTicks();
        this.chaseUnfoundTicks = ShepherdConfig.CHASE_UNFOUND_SECONDS.get() * 20;
        this.playerKillResetPending = false;
        this.renavKilledThisEncounter = false;
        this.shepherdUuid = null;
        this.renavUuid = null;
        this.clearPatrolOverlay();
        this.offBiomePursuitTicks = 0;
        this.offBiomePursuitTargetUuid = null;
        this.relentlessTargetUuids.clear();
        this.offBiomeStareResetPending = false;
        this.playersInsideTarget.clear();
        this.targetPlayerUuids.clear();
        this.playersInsideTarget.add(firstPlayer);
        this.targetPlayerUuids.add(firstPlayer);
        m_77762_();
    }

    /**
     * Clears the cooldown, the safe day and the failed-forest keys before marking, so this forest
     * can be chosen whatever earlier results were.
     */
    public void forceTargetForestForDebug(String biomeId, BlockPos anchor, UUID firstPlayer) {
        clearSafetyAndCooldownForDebug();
        failedForestKeys.clear();
        markTargetForest(biomeId, anchor, firstPlayer);
    }

    public void clearSafetyAndCooldownForDebug() {
        this.cooldownUntilDay = -1;
        this.safeDay = -1;
        m_77762_();
    }

    /**
     * Marks the next day as safe. isSafeDay then compares safeDay with day after ensureDay has
     * moved day forward.
     */
    public void markSafeDayAfterObserverSpawn() {
        this.safeDay = day + 1;
        m_77762_();
    }

    /**
     * Entering adds the player to the inside set and the target set, and also to the relentless
     * set while relentless combat is active. Leaving removes the player only from the inside set.
     * m_77762_ is called only when one of the sets actually changed.
     */
    public void setPlayerInside(UUID playerId, boolean inside) {
        boolean changed;
        if (inside) {
            changed = playersInsideTarget.add(playerId);
            changed |= targetPlayerUuids.add(playerId);
            if (isRelentlessCombatActive()) {
                changed |= relentlessTargetUuids.add(playerId);
            }
        } else {
            changed = playersInsideTarget.remove(playerId);
        }
        if (changed) {
            m_77762_();
        }
    }

    public boolean wasPlayerInside(UUID playerId) {
        return playersInsideTarget.contains(playerId);
    }

    public boolean hasPlayersInsideTarget() {
        return !playersInsideTarget.isEmpty();
    }

    /**
     * Drops inside players who are not in the given set. An empty argument clears all of them,
     * which pauses the countdowns.
     */
    public void retainPlayersInsideTarget(Set<UUID> activeInsidePlayers) {
        if (playersInsideTarget.retainAll(activeInsidePlayers)) {
            m_77762_();
        }
    }

    /**
     * Called when a player enters the forest. While a player-kill reset is pending it does
     * nothing. In the observation countdown it shrinks the timer by the configured factor, and in
     * the chase countdown it lowers the chase timer to the floor and refills the unfound timer.
     */
    public void applyEntryDecay() {
        if (playerKillResetPending) {
            return;
        }
        if (phase == ShepherdPhase.OBSERVATION_COUNTDOWN) {
            observationTicks = decayWithoutRaisingBelowFloor(
                    observationTicks,
                    ShepherdConfig.observationFloorTicks(),
                    ShepherdConfig.OBSERVATION_DECAY_FACTOR.get()
            );
            m_77762_();
        } else if (phase == ShepherdPhase.CHASE_COUNTDOWN) {
            // Drops the chase timer straight to the floor when it is above it and leaves lower
            // values alone.
            chaseTicks = Math.min(chaseTicks, ShepherdConfig.chaseFloorTicks());
            chaseUnfoundTicks = ShepherdConfig.CHASE_UNFOUND_SECONDS.get() * 20;
            m_77762_();
        }
    }

    /**
     * Multiplies by factor but stops at the floor, and leaves values already at or below the floor
     * unchanged. For example, with floor 1200 and factor 0.5: 3600 becomes 1800, 1800 becomes
     * 1200, 1200 stays 1200, and 800 stays 800.
     */
    private static int decayWithoutRaisingBelowFloor(int currentTicks, int floorTicks, double factor) {
        if (currentTicks <= floorTicks) {
            return currentTicks;
        }
        return Math.max(floorTicks, (int) (currentTicks * factor));
    }

    /**
     * Counts down the one timer that belongs to the current phase: observation, unfound while
     * observing, or chase. Nothing moves while a patrol is active or while no player is inside,
     * and each timer stops at 0.
     */
    public void decrementActiveTimer(int ticks) {
        if (patrolActive) {
            return;
        }
        if (!hasPlayersInsideTarget()) {
            return;
        }
        if (phase == ShepherdPhase.OBSERVATION_COUNTDOWN && observationTicks > 0) {
            observationTicks = Math.max(0, observationTicks - ticks);
            m_77762_();
        } else if (phase == ShepherdPhase.OBSERVE && chaseUnfoundTicks > 0) {
            chaseUnfoundTicks = Math.max(0, chaseUnfoundTicks - ticks);
            m_77762_();
        } else if (phase == ShepherdPhase.CHASE_COUNTDOWN && chaseTicks > 0) {
            chaseTicks = Math.max(0, chaseTicks - ticks);
            m_77762_();
        }
    }

    /**
     * Starts observing with the given entity and gives the unfound timer its full configured
     * length.
     */
    public void beginObserve(UUID shepherdUuid) {
        this.phase = ShepherdPhase.OBSERVE;
        this.shepherdUuid = shepherdUuid;
        clearPatrolOverlay();
        this.chaseUnfoundTicks = ShepherdConfig.CHASE_UNFOUND_SECONDS.get() * 20;
        m_77762_();
    }

    public void beginRetreat() {
        this.phase = ShepherdPhase.RETREAT;
        clearPatrolOverlay();
        m_77762_();
    }

    /**
     * Ends the retreat into the chase countdown with a full chase timer. It forgets both entity
     * ids and any pursuit or relentless targets, and resets the renav-killed flag for the next
     * encounter.
     */
    public void finishRetreat() {
        this.phase = ShepherdPhase.CHASE_COUNTDOWN;
        this.shepherdUuid = null;
        this.renavUuid = null;
        clearPatrolOverlay();
        this.offBiomePursuitTicks = 0;
        this.offBiomePursuitTargetUuid = null;
        this.relentlessTargetUuids.clear();
        this.offBiomeStareResetPending = false;
        this.chaseTicks = ShepherdConfig.chaseBaseTicks();
        this.renavKilledThisEncounter = false;
        m_77762_();
    }

    /**
     * Zeroes both chase timers so that the countdown stages are finished. renavUuid is kept here,
     * unlike in finishRetreat.
     */
    public void markCombatReady() {
        this.phase = ShepherdPhase.COMBAT_READY;
        this.shepherdUuid = null;
        clearPatrolOverlay();
        this.offBiomePursuitTicks = 0;
        this.offBiomePursuitTargetUuid = null;
        this.relentlessTargetUuids.clear();
        this.offBiomeStareResetPending = false;
        this.chaseTicks = 0;
        this.chaseUnfoundTicks = 0;
        m_77762_();
    }

    public void beginCombat(UUID shepherdUuid) {
        this.phase = ShepherdPhase.COMBAT;
        this.shepherdUuid = shepherdUuid;
        clearPatrolOverlay();
        this.offBiomeStareResetPending = false;
        m_77762_();
    }

    /**
     * Forces COMBAT and points the pursuit at one player, which clears relentless targets. A
     * pursuit that still has ticks keeps its remaining time and is not refilled.
     */
    public void beginOffBiomePursuit(UUID playerId) {
        if (phase != ShepherdPhase.COMBAT) {
            phase = ShepherdPhase.COMBAT;
        }
        this.offBiomePursuitTargetUuid = playerId;
        this.relentlessTargetUuids.clear();
        this.offBiomeStareResetPending = false;
        if (offBiomePursuitTicks <= 0) {
            offBiomePursuitTicks = OFF_BIOME_PURSUIT_TICKS;
        }
        m_77762_();
    }

    /**
     * The pursuit budget runs both in COMBAT and during an off-biome stare, because the stare
     * reuses offBiomePursuitTicks as its own countdown.
     */
    public void tickOffBiomePursuit(int ticks) {
        if ((phase == ShepherdPhase.COMBAT || isOffBiomeStareResetPending()) && offBiomePursuitTicks > 0) {
            offBiomePursuitTicks = Math.max(0, offBiomePursuitTicks - ticks);
            m_77762_();
        }
    }

    /**
     * Has an effect only in COMBAT. It ends the pursuit and keeps the phase.
     */
    public void cancelOffBiomePursuitReturningToForest() {
        if (phase != ShepherdPhase.COMBAT) {
            return;
        }
        offBiomePursuitTicks = 0;
        offBiomePursuitTargetUuid = null;
        relentlessTargetUuids.clear();
        offBiomeStareResetPending = false;
        m_77762_();
    }

    /**
     * Needs an active pursuit target, which it keeps. It switches to STARE with the stare budget
     * and raises the pending flag that isOffBiomeStareResetPending and shouldFinishOffBiomeStare
     * look for.
     */
    public void beginOffBiomeStare() {
        if (offBiomePursuitTargetUuid == null) {
            return;
        }
        phase = ShepherdPhase.STARE;
        offBiomePursuitTicks = OFF_BIOME_STARE_TICKS;
        offBiomeStareResetPending = true;
        m_77762_();
    }

    /**
     * Ends an off-biome stare or pursuit by going back to a full chase countdown. The unfound
     * timer is zeroed and both entity ids are forgotten.
     */
    public void finishOffBiomePursuitResetChase() {
        phase = ShepherdPhase.CHASE_COUNTDOWN;
        shepherdUuid = null;
        renavUuid = null;
        chaseTicks = ShepherdConfig.chaseBaseTicks();
        chaseUnfoundTicks = 0;
        offBiomePursuitTicks = 0;
        offBiomePursuitTargetUuid = null;
        relentlessTargetUuids.clear();
        renavKilledThisEncounter = false;
        offBiomeStareResetPending = false;
        m_77762_();
    }

    public boolean isOffBiomePursuitActive() {
        return phase == ShepherdPhase.COMBAT && offBiomePursuitTicks > 0;
    }

    /**
     * True only after a pursuit target was set and its budget has run out, which keeps a plain
     * COMBAT with zero ticks from ending a pursuit.
     */
    public boolean shouldFinishOffBiomePursuit() {
        return phase == ShepherdPhase.COMBAT && offBiomePursuitTargetUuid != null && offBiomePursuitTicks <= 0;
    }

    public boolean shouldFinishOffBiomeStare() {
        return isOffBiomeStareResetPending() && offBiomePursuitTicks <= 0;
    }

    /**
     * Requires the pending flag as well as the STARE phase, so a stare begun through beginStare,
     * which clears the flag, does not count.
     */
    public boolean isOffBiomeStareResetPending() {
        return phase == ShepherdPhase.STARE && offBiomeStareResetPending;
    }

    public void beginRelentlessCombat(UUID playerId) {
        beginRelentlessCombat(List.of(playerId));
    }

    /**
     * Adds to the existing relentless and target sets instead of replacing them, and cancels any
     * single-player off-biome pursuit.
     */
    public void beginRelentlessCombat(Collection<UUID> playerIds) {
        phase = ShepherdPhase.COMBAT;
        offBiomePursuitTicks = 0;
        offBiomePursuitTargetUuid = null;
        offBiomeStareResetPending = false;
        relentlessTargetUuids.addAll(playerIds);
        targetPlayerUuids.addAll(playerIds);
        m_77762_();
    }

    public boolean isRelentlessCombatActive() {
        return phase == ShepherdPhase.COMBAT && !relentlessTargetUuids.isEmpty();
    }

    public void beginRenav(UUID renavUuid) {
        this.renavUuid = renavUuid;
        m_77762_();
    }

    public boolean isRenavKilledThisEncounter() {
        return renavKilledThisEncounter;
    }

    /**
     * With no phase, only an id that matches the tracked one is cleared and the killed flag stays
     * unset. Otherwise a matching id, or any id when none is tracked, marks the renav as killed
     * this encounter; a different id is ignored.
     */
    public void markRenavKilled(UUID renavUuid) {
        if (phase == ShepherdPhase.NONE) {
            clearRenav(renavUuid);
            return;
        }
        if (this.renavUuid == null || this.renavUuid.equals(renavUuid)) {
            this.renavUuid = null;
            this.renavKilledThisEncounter = true;
            m_77762_();
        }
    }

    public void clearRenav(UUID renavUuid) {
        if (this.renavUuid != null && this.renavUuid.equals(renavUuid)) {
            this.renavUuid = null;
            m_77762_();
        }
    }

    /**
     * Starts an ordinary stare. The pending flag is cleared, so the off-biome stare finish checks
     * do not apply to it.
     */
    public void beginStare(UUID shepherdUuid) {
        this.phase = ShepherdPhase.STARE;
        this.shepherdUuid = shepherdUuid;
        clearPatrolOverlay();
        this.offBiomePursuitTicks = 0;
        this.offBiomePursuitTargetUuid = null;
        this.relentlessTargetUuids.clear();
        this.offBiomeStareResetPending = false;
        m_77762_();
    }

    /**
     * Returns to no phase but keeps the target forest, the target players and renavUuid. The
     * patrol cooldown is refilled.
     */
    public void finishStare() {
        this.phase = ShepherdPhase.NONE;
        this.shepherdUuid = null;
        clearPatrolOverlay();
        this.offBiomePursuitTicks = 0;
        this.offBiomePursuitTargetUuid = null;
        this.relentlessTargetUuids.clear();
        this.offBiomeStareResetPending = false;
        this.patrolCooldownTicks = 20 * 60 * 5;
        m_77762_();
    }

    public void beginFlee(UUID shepherdUuid) {
        this.phase = ShepherdPhase.FLEE;
        this.shepherdUuid = shepherdUuid;
        clearPatrolOverlay();
        this.offBiomePursuitTicks = 0;
        this.offBiomePursuitTargetUuid = null;
        this.relentlessTargetUuids.clear();
        this.offBiomeStareResetPending = false;
        m_77762_();
    }

    /**
     * The flee and kill endings share startCooldown and differ only in the configured number of
     * days.
     */
    public void finishFlee() {
        startCooldown(ShepherdConfig.FLEE_COOLDOWN_DAYS.get());
    }

    public void finishKilled() {
        startCooldown(ShepherdConfig.KILL_COOLDOWN_DAYS.get());
    }

    /**
     * Ends the encounter after the shepherd kills a player, but keeps the forest and the target
     * players. The pending flag is raised only when a forest exists, so
     * resetAfterPlayerKilledReentry has something to restart.
     */
    public void finishPlayerKilledByShepherd() {
        this.phase = ShepherdPhase.NONE;
        this.shepherdUuid = null;
        this.renavUuid = null;
        clearPatrolOverlay();
        this.offBiomePursuitTicks = 0;
        this.offBiomePursuitTargetUuid = null;
        this.relentlessTargetUuids.clear();
        this.offBiomeStareResetPending = false;
        this.playersInsideTarget.clear();
        this.playerKillResetPending = hasTargetForest();
        this.renavKilledThisEncounter = false;
        m_77762_();
    }

    public boolean hasPlayerKillResetPending() {
        return playerKillResetPending;
    }

    /**
     * Does nothing unless a player-kill reset is pending and a forest still exists. It then
     * restarts the observation countdown with full timers, with the re-entering player as the only
     * inside and target player.
     */
    public void resetAfterPlayerKilledReentry(UUID playerId) {
        if (!playerKillResetPending || !hasTargetForest()) {
            return;
        }
        phase = ShepherdPhase.OBSERVATION_COUNTDOWN;
        observationTicks = ShepherdConfig.observationBaseTicks();
        chaseTicks = ShepherdConfig.chaseBaseTicks();
        chaseUnfoundTicks = ShepherdConfig.CHASE_UNFOUND_SECONDS.get() * 20;
        shepherdUuid = null;
        renavUuid = null;
        clearPatrolOverlay();
        offBiomePursuitTicks = 0;
        offBiomePursuitTargetUuid = null;
        relentlessTargetUuids.clear();
        offBiomeStareResetPending = false;
        playersInsideTarget.clear();
        targetPlayerUuids.clear();
        playersInsideTarget.add(playerId);
        targetPlayerUuids.add(playerId);
        playerKillResetPending = false;
        renavKilledThisEncounter = false;
        m_77762_();
    }

    /**
     * Sets the patrol flag and a 1200-tick lifetime. While the flag is set, decrementActiveTimer
     * leaves every countdown untouched.
     */
    public void beginPatrol(UUID shepherdUuid) {
        this.shepherdUuid = shepherdUuid;
        this.offBiomePursuitTicks = 0;
        this.offBiomePursuitTargetUuid = null;
        this.relentlessTargetUuids.clear();
        this.offBiomeStareResetPending = false;
        this.patrolActive = true;
        this.patrolLifetimeTicks = 20 * 60;
        this.renavKilledThisEncounter = false;
        m_77762_();
    }

    public void finishPatrol() {
        finishPatrol(false);
    }

    public void finishPatrolAfterSpottedRetreat() {
        finishPatrol(false);
    }

    /**
     * Ends a patrol: it forgets both entity ids, clears the pursuit state and refills the patrol
     * cooldown. The phase and the countdowns stay as they are.
     */
    private void finishPatrol(boolean resetCountdowns) {
        this.shepherdUuid = null;
        this.renavUuid = null;
        this.offBiomePursuitTicks = 0;
        this.offBiomePursuitTargetUuid = null;
        this.relentlessTargetUuids.clear();
        this.offBiomeStareResetPending = false;
        this.patrolCooldownTicks = 20 * 60 * 5;
        this.patrolLifetimeTicks = 0;
        this.patrolActive = false;
        this.renavKilledThisEncounter = false;
        m_77762_();
    }

    public boolean forcePatrolForDebug() {
        return false;
    }

    /**
     * The ticks argument is not used. Whenever a patrol flag or lifetime is present, it clears
     * them and forgets both entity ids.
     */
    public void tickPatrolTimers(int ticks) {
        if (patrolActive || patrolLifetimeTicks > 0) {
            clearPatrolOverlay();
            shepherdUuid = null;
            renavUuid = null;
            m_77762_();
        }
    }

    public boolean shouldStartPatrol() {
        return false;
    }

    /**
     * True once a running patrol has no lifetime left.
     */
    public boolean shouldEndPatrol() {
        return patrolActive && patrolLifetimeTicks <= 0;
    }

    public boolean isPatrolActive() {
        return patrolActive;
    }

    public int getPatrolLifetimeTicks() {
        return patrolLifetimeTicks;
    }

    private boolean canStartPatrol() {
        return canStartPatrolSoon()
                && patrolCooldownTicks <= 0;
    }

    private boolean canStartPatrolSoon() {
        return hasTargetForest() && phase == ShepherdPhase.OBSERVATION_COUNTDOWN
                && observationTicks > 0
                && hasPlayersInsideTarget()
                && !playerKillResetPending
                && !patrolActive
                && !isInCooldown()
                && !isSafeDay();
    }

    private void clearPatrolOverlay() {
        patrolActive = false;
        patrolLifetimeTicks = 0;
    }

    /**
     * Ends the encounter fully. It clears the phase, the forest, the player sets and the entity
     * ids, and counts the cooldown from the current day. For example, on day 10 with 3 days it
     * lasts through day 13. Failed-forest keys and the safe day are kept.
     */
    private void startCooldown(int days) {
        this.phase = ShepherdPhase.NONE;
        this.shepherdUuid = null;
        this.renavUuid = null;
        this.targetBiome = "";
        this.anchor = BlockPos.f_121853_;
        this.targetForests.clear();
        this.offBiomePursuitTicks = 0;
        this.offBiomePursuitTargetUuid = null;
        this.relentlessTargetUuids.clear();
        this.playersInsideTarget.clear();
        this.targetPlayerUuids.clear();
        this.offBiomeStareResetPending = false;
        this.patrolActive = false;
        this.patrolLifetimeTicks = 0;
        this.cooldownUntilDay = day + days;
        renavKilledThisEncounter = false;
        m_77762_();
    }

    public ShepherdPhase getPhase() {
        return phase;
    }

    public int getObservationTicks() {
        return observationTicks;
    }

    public int getChaseTicks() {
        return chaseTicks;
    }

    public int getChaseUnfoundTicks() {
        return chaseUnfoundTicks;
    }

    public int getOffBiomePursuitTicks() {
        return offBiomePursuitTicks;
    }

    public String getTargetBiome() {
        return targetBiome;
    }

    public BlockPos getAnchor() {
        return anchor;
    }

    /**
     * Ids are exposed as Optional so that callers handle the unset state explicitly.
     */
    public Optional<UUID> getShepherdUuid() {
        return Optional.ofNullable(shepherdUuid);
    }

    public Optional<UUID> getRenavUuid() {
        return Optional.ofNullable(renavUuid);
    }

    public Optional<UUID> getOffBiomePursuitTargetUuid() {
        return Optional.ofNullable(offBiomePursuitTargetUuid);
    }

    /**
     * Both getters return unmodifiable copies; adding to a returned set does not change the stored
     * state.
     */
    public Set<UUID> getTargetPlayerUuids() {
        return Set.copyOf(targetPlayerUuids);
    }

    public Set<UUID> getRelentlessTargetUuids() {
        return Set.copyOf(relentlessTargetUuids);
    }

    /**
     * Builds six human-readable status lines with the phase label, day, biome, anchor, countdown
     * descriptions, cooldown, safe day, pending flags, patrol and pursuit timers, and entity ids.
     */
    public List<String> debugLines() {
        return List.of(
                "阶段=" + phaseDisplay(phase) + ", 天数=" + day + ", 目标树林=" + emptyDisplay(targetBiome)
                        + ", 锚点=" + anchor.m_123344_(),
                "一阶段出现倒计时=" + observationCountdownDisplay()
                        + ", 激活条件=抽中目标树林且玩家停留在目标树林内",
                "A时间触发=" + chaseCountdownDisplay(),
                "冷却=" + cooldownDisplay()
                        + ", 安全日=" + safeDayDisplay()
                        + ", 玩家被击杀重置待处理=" + booleanDisplay(playerKillResetPending),
                "目标树林内玩家数=" + playersInsideTarget.size()
                        + ", 巡逻冷却=" + ticksDisplay(patrolCooldownTicks)
                        + ", 巡逻剩余=" + ticksDisplay(patrolLifetimeTicks)
                        + ", 离林追杀=" + ticksDisplay(offBiomePursuitTicks),
                "牧羊人UUID=" + uuidDisplay(shepherdUuid)
                        + ", 雷纳夫UUID=" + uuidDisplay(renavUuid)
                        + ", 离林目标=" + uuidDisplay(offBiomePursuitTargetUuid)
        );
    }

    /**
     * Packs the key timers, the number of inside players, the cooldown and shortened ids into one
     * line joined with " | ".
     */
    public String debugHudLine() {
        return "[牧羊人] " + phaseDisplay(phase)
                + " | 一阶段=" + observationCountdownShort()
                + " | 未发现=" + ticksDisplay(chaseUnfoundTicks)
                + " | 二阶段=" + ticksDisplay(chaseTicks)
                + " | 离林追杀=" + ticksDisplay(offBiomePursuitTicks)
                + " | 目标玩家=" + playersInsideTarget.size()
                + " | 冷却=" + cooldownDisplay()
                + " | 牧=" + uuidShort(shepherdUuid)
                + " | 雷=" + uuidShort(renavUuid);
    }

    public String debugString() {
        return String.join("; ", debugLines());
    }

    /**
     * A switch expression over the enum with no default, so adding a ShepherdPhase constant stops
     * compilation until a label is added here.
     */
    private static String phaseDisplay(ShepherdPhase phase) {
        return switch (phase) {
            case NONE -> "无(NONE)";
            case OBSERVATION_COUNTDOWN -> "一阶段出现倒计时(OBSERVATION_COUNTDOWN)";
            case OBSERVE -> "一阶段观察(OBSERVE)";
            case RETREAT -> "一阶段撤离(RETREAT)";
            case CHASE_COUNTDOWN -> "二阶段追击倒计时(CHASE_COUNTDOWN)";
            case COMBAT_READY -> "二阶段待生成(COMBAT_READY)";
            case COMBAT -> "二阶段战斗(COMBAT)";
            case STARE -> "离林注视(STARE)";
            case FLEE -> "三阶段逃跑(FLEE)";
            case PATROL -> "巡逻(PATROL)";
        };
    }

    /**
     * Converts ticks at 20 per second into minutes and seconds and appends the raw count. For
     * example, 3725 ticks gives "03:06 (3725tick)". Negative values show 00:00 but keep their raw
     * number.
     */
    private static String ticksDisplay(int ticks) {
        int totalSeconds = Math.max(0, ticks) / 20;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d:%02d (%dtick)", minutes, seconds, ticks);
    }

    /**
     * The cases are checked in order: an active patrol wins first, then a running or paused
     * observation countdown, then observing. With a forest in any other phase the stored value is
     * shown as unused, and with no forest the countdown is shown as inactive.
     */
    private String observationCountdownDisplay() {
        if (patrolActive) {
            return "巡逻中，暂不进入一阶段；巡逻剩余=" + ticksDisplay(patrolLifetimeTicks)
                    + "（牧羊人和雷纳夫消失后再开启一阶段）";
        }
        if (phase == ShepherdPhase.OBSERVATION_COUNTDOWN && hasTargetForest() && hasPlayersInsideTarget()) {
            return ticksDisplay(observationTicks) + "（正在倒计时）";
        }
        if (phase == ShepherdPhase.OBSERVATION_COUNTDOWN && hasTargetForest()) {
            return ticksDisplay(observationTicks) + "（暂停，玩家不在目标树林）";
        }
        if (phase == ShepherdPhase.OBSERVE) {
            return "已结束，一阶段实体已出现；未发现倒计时=" + ticksDisplay(chaseUnfoundTicks)
                    + "（归零后直接进入二阶段）";
        }
        if (hasTargetForest()) {
            return ticksDisplay(observationTicks) + "（当前阶段不使用）";
        }
        return "未激活（当前没有目标树林）";
    }

    /**
     * The same ordered fallthrough for the chase stage: the unfound timer while observing, a
     * running or paused chase countdown, already-triggered combat, and otherwise inactive.
     */
    private String chaseCountdownDisplay() {
        if (phase == ShepherdPhase.OBSERVE) {
            return "一阶段未发现倒计时=" + ticksDisplay(chaseUnfoundTicks)
                    + "（归零后当前牧羊人直接进入二阶段）";
        }
        if (phase == ShepherdPhase.CHASE_COUNTDOWN && hasTargetForest() && hasPlayersInsideTarget()) {
            return "二阶段追击倒计时=" + ticksDisplay(chaseTicks) + "（正在倒计时，归零后生成二阶段追杀）";
        }
        if (phase == ShepherdPhase.CHASE_COUNTDOWN && hasTargetForest()) {
            return "二阶段追击倒计时=" + ticksDisplay(chaseTicks) + "（暂停，玩家不在目标树林）";
        }
        if (phase == ShepherdPhase.COMBAT_READY || phase == ShepherdPhase.COMBAT) {
            return "已触发二阶段";
        }
        return "未激活（需要先完成RETREAT并进入追击倒计时）";
    }

    /**
     * Uses the same test as isInCooldown, so an expired cooldown shows as none.
     */
    private String cooldownDisplay() {
        return cooldownUntilDay >= day ? "到第" + cooldownUntilDay + "天" : "无";
    }

    /**
     * Any non-negative safeDay is shown, even one that is already in the past.
     */
    private String safeDayDisplay() {
        return safeDay >= 0 ? "第" + safeDay + "天" : "无";
    }

    private String observationCountdownShort() {
        if (patrolActive) {
            return "巡逻阻塞 " + ticksDisplay(patrolLifetimeTicks);
        }
        if (phase == ShepherdPhase.OBSERVATION_COUNTDOWN) {
            return ticksDisplay(observationTicks);
        }
        if (phase == ShepherdPhase.OBSERVE) {
            return "已出现";
        }
        return "未激活";
    }

    private static String emptyDisplay(String value) {
        return value == null || value.isEmpty() ? "<无>" : value;
    }

    private static String booleanDisplay(boolean value) {
        return value ? "是" : "否";
    }

    private static String uuidDisplay(UUID uuid) {
        return uuid == null ? "<无>" : uuid.toString();
    }

    /**
     * Keeps only the first 8 characters of the standard UUID string, which is the first
     * hyphen-separated group.
     */
    private static String uuidShort(UUID uuid) {
        return uuid == null ? "<无>" : uuid.toString().substring(0, 8);
    }

    /**
     * Maps an unknown or empty stored phase name to NONE, so corrupted saves load in an idle state
     * instead of failing.
     */
    private static ShepherdPhase readPhase(String name) {
        try {
            return ShepherdPhase.valueOf(name);
        } catch (IllegalArgumentException exception) {
            return ShepherdPhase.NONE;
        }
    }

    /**
     * Pairs a biome id with a block position. Forest matching compares the id exactly and measures
     * the distance from the position.
     */
    public record TargetForestAnchor(String biomeId, BlockPos anchor) {
    }
}
