/*
 * Declares the mod's server config, grouped into spawning, combat, cooldown and drops sections,
 * and exposes each entry as a static typed handle that game code reads with get(). The static
 * block builds every entry first and creates SPEC last, so all handles exist before the spec does.
 * Helper methods turn the minute and second entries into game ticks at 20 per second. Health and
 * armor have getters that fall back to fixed numbers while the spec is not yet loaded.
 */
package com.brinero.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class ShepherdConfig {
    public static final ForgeConfigSpec SPEC;

    /**
     * Observation and chase timings each have a minutes entry and a seconds entry; the tick
     * helpers for base and floor read only the seconds entries.
     */
    public static final ForgeConfigSpec.IntValue OBSERVATION_BASE_MINUTES;
    public static final ForgeConfigSpec.IntValue OBSERVATION_BASE_SECONDS;
    public static final ForgeConfigSpec.DoubleValue OBSERVATION_DECAY_FACTOR;
    public static final ForgeConfigSpec.IntValue OBSERVATION_FLOOR_MINUTES;
    public static final ForgeConfigSpec.IntValue OBSERVATION_FLOOR_SECONDS;

    public static final ForgeConfigSpec.IntValue CHASE_BASE_MINUTES;
    public static final ForgeConfigSpec.IntValue CHASE_BASE_SECONDS;
    public static final ForgeConfigSpec.DoubleValue CHASE_DECAY_FACTOR;
    public static final ForgeConfigSpec.IntValue CHASE_FLOOR_MINUTES;
    public static final ForgeConfigSpec.IntValue CHASE_FLOOR_SECONDS;
    public static final ForgeConfigSpec.IntValue CHASE_UNFOUND_SECONDS;

    public static final ForgeConfigSpec.DoubleValue SPAWN_CHANCE;
    public static final ForgeConfigSpec.IntValue SPAWN_DISTANCE;
    public static final ForgeConfigSpec.IntValue FOREST_MATCH_RADIUS;

    public static final ForgeConfigSpec.IntValue MAX_HEALTH;
    public static final ForgeConfigSpec.IntValue ARMOR;
    public static final ForgeConfigSpec.IntValue SHOTGUN_PELLETS;
    public static final ForgeConfigSpec.DoubleValue SHOTGUN_SPREAD_DEGREES;
    public static final ForgeConfigSpec.DoubleValue SHOTGUN_PELLET_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue SHOTGUN_PELLET_KNOCKBACK;
    public static final ForgeConfigSpec.IntValue SHOTGUN_MIN_RANGE;
    public static final ForgeConfigSpec.IntValue SHOTGUN_MAX_RANGE;
    public static final ForgeConfigSpec.IntValue SHOTGUN_AIM_TICKS;
    public static final ForgeConfigSpec.IntValue SHOTGUN_COOLDOWN_TICKS;
    public static final ForgeConfigSpec.IntValue SHOTGUN_RELOAD_TICKS_PER_SHELL;
    public static final ForgeConfigSpec.IntValue SHOTGUN_MAX_SHELLS;
    public static final ForgeConfigSpec.DoubleValue PUNCH_RANGE;
    public static final ForgeConfigSpec.DoubleValue PUNCH_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue PUNCH_KNOCKBACK;
    public static final ForgeConfigSpec.DoubleValue FLEE_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue FLEE_SPEED_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue FLEE_DESPAWN_DISTANCE;
    public static final ForgeConfigSpec.IntValue FLEE_DESPAWN_SAFE_TICKS;
    public static final ForgeConfigSpec.DoubleValue HIT_SPEED_BONUS;
    public static final ForgeConfigSpec.IntValue MAX_HIT_STACKS;

    public static final ForgeConfigSpec.IntValue FLEE_COOLDOWN_DAYS;
    public static final ForgeConfigSpec.IntValue KILL_COOLDOWN_DAYS;

    public static final ForgeConfigSpec.DoubleValue NOTE_DROP_CHANCE;
    public static final ForgeConfigSpec.DoubleValue RARE_NOTE_DROP_CHANCE;
    public static final ForgeConfigSpec.DoubleValue RENAV_NOTE_DROP_CHANCE;

    static {
        // Each push opens a named table and the matching pop closes it, so a key such as
        // max_health sits under combat; a missing pop would nest the next section inside the
        // previous one.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("spawning");
        OBSERVATION_BASE_MINUTES = builder.defineInRange("observation_base_minutes", 3, 1, 120);
        // Allowed range is 1 to 7200 seconds, so the tick value is at most 7200 * 20 = 144000 and
        // stays well inside int range.
        OBSERVATION_BASE_SECONDS = builder.defineInRange("observation_base_seconds", 180, 1, 7200);
        // Upper bound 1.0 allows a factor that leaves the time unchanged; the lower bound 0.05
        // keeps it above zero.
        OBSERVATION_DECAY_FACTOR = builder.defineInRange("observation_decay_factor", 0.75D, 0.05D, 1.0D);
        OBSERVATION_FLOOR_MINUTES = builder.defineInRange("observation_floor_minutes", 1, 1, 60);
        OBSERVATION_FLOOR_SECONDS = builder.defineInRange("observation_floor_seconds", 60, 1, 3600);

        CHASE_BASE_MINUTES = builder.defineInRange("chase_base_minutes", 2, 1, 120);
        CHASE_BASE_SECONDS = builder.defineInRange("chase_base_seconds", 120, 1, 7200);
        CHASE_DECAY_FACTOR = builder.defineInRange("chase_decay_factor", 0.5D, 0.05D, 1.0D);
        CHASE_FLOOR_MINUTES = builder.defineInRange("chase_floor_minutes", 1, 1, 60);
        CHASE_FLOOR_SECONDS = builder.defineInRange("chase_floor_seconds", 30, 1, 3600);
        CHASE_UNFOUND_SECONDS = builder.defineInRange("chase_unfound_seconds", 60, 1, 1200);

        // The chance must lie between 0 and 1, so 0 and 1 are both allowed.
        SPAWN_CHANCE = builder.defineInRange("spawn_chance", 0.625D, 0.000D, 1.000D);
        SPAWN_DISTANCE = builder.defineInRange("spawn_distance", 24, 8, 96);
        FOREST_MATCH_RADIUS = builder.defineInRange("forest_match_radius", 512, 64, 4096);
        builder.pop();

        builder.push("combat");
        MAX_HEALTH = builder.defineInRange("max_health", 200, 1, 10000);
        ARMOR = builder.defineInRange("armor", 6, 0, 100);
        SHOTGUN_PELLETS = builder.defineInRange("shotgun_pellets", 8, 1, 64);
        SHOTGUN_SPREAD_DEGREES = builder.defineInRange("shotgun_spread_degrees", 12.0D, 0.0D, 90.0D);
        SHOTGUN_PELLET_DAMAGE = builder.defineInRange("shotgun_pellet_damage", 8.0D, 0.0D, 1000.0D);
        SHOTGUN_PELLET_KNOCKBACK = builder.defineInRange("shotgun_pellet_knockback", 1.0D, 0.0D, 20.0D);
        SHOTGUN_MIN_RANGE = builder.defineInRange("shotgun_min_range", 4, 1, 128);
        SHOTGUN_MAX_RANGE = builder.defineInRange("shotgun_max_range", 16, 1, 256);
        SHOTGUN_AIM_TICKS = builder.defineInRange("shotgun_aim_ticks", 10, 0, 1200);
        SHOTGUN_COOLDOWN_TICKS = builder.defineInRange("shotgun_cooldown_ticks", 24, 1, 1200);
        SHOTGUN_RELOAD_TICKS_PER_SHELL = builder.defineInRange("shotgun_reload_ticks_per_shell", 20, 1, 1200);
        SHOTGUN_MAX_SHELLS = builder.defineInRange("shotgun_max_shells", 8, 1, 64);
        PUNCH_RANGE = builder.defineInRange("punch_range", 2.5D, 0.5D, 16.0D);
        PUNCH_DAMAGE = builder.defineInRange("punch_damage", 6.0D, 0.0D, 1000.0D);
        PUNCH_KNOCKBACK = builder.defineInRange("punch_knockback", 2.0D, 0.0D, 20.0D);
        // A fraction of health from 0.01 to 0.90 rather than an absolute amount.
        FLEE_THRESHOLD = builder.defineInRange("flee_threshold", 0.10D, 0.01D, 0.90D);
        FLEE_SPEED_MULTIPLIER = builder.defineInRange("flee_speed_multiplier", 1.25D, 0.1D, 10D);
        FLEE_DESPAWN_DISTANCE = builder.defineInRange("flee_despawn_distance", 32, 8, 256);
        FLEE_DESPAWN_SAFE_TICKS = builder.defineInRange("flee_despawn_safe_ticks", 60, 1, 1200);
        HIT_SPEED_BONUS = builder.defineInRange("hit_speed_bonus", 0.05D, 0.0D, 1.0D);
        // Zero is allowed; combined with the per-hit bonus in the flee goal, a count of 0 leaves
        // the flee speed at the plain multiplier.
        MAX_HIT_STACKS = builder.defineInRange("max_hit_stacks", 5, 0, 100);
        builder.pop();

        builder.push("cooldown");
        // Zero days is a valid value for both cooldowns.
        FLEE_COOLDOWN_DAYS = builder.defineInRange("flee_days", 3, 0, 365);
        KILL_COOLDOWN_DAYS = builder.defineInRange("kill_days", 7, 0, 365);
        builder.pop();

        builder.push("drops");
        NOTE_DROP_CHANCE = builder.defineInRange("note_drop_chance", 0.10D, 0.0D, 1.0D);
        RARE_NOTE_DROP_CHANCE = builder.defineInRange("rare_note_drop_chance", 0.01D, 0.0D, 1.0D);
        RENAV_NOTE_DROP_CHANCE = builder.defineInRange("renav_note_drop_chance", 0.05D, 0.0D, 1.0D);
        builder.pop();

        // Builds the spec only after every entry and section has been defined, so the spec
        // includes all of them.
        SPEC = builder.build();
    }

    private ShepherdConfig() {
    }

    /**
     * Multiplies by 60 seconds and 20 ticks per second; for example 3 minutes gives 3 * 60 * 20 =
     * 3600 ticks.
     */
    public static int minutesToTicks(ForgeConfigSpec.IntValue value) {
        return value.get() * 60 * 20;
    }

    /**
     * Multiplies by 20 ticks per second; the default observation base of 180 seconds gives 3600
     * ticks, the same as 3 minutes.
     */
    public static int secondsToTicks(ForgeConfigSpec.IntValue value) {
        return value.get() * 20;
    }

    public static int observationBaseTicks() {
        return secondsToTicks(OBSERVATION_BASE_SECONDS);
    }

    public static int observationFloorTicks() {
        return secondsToTicks(OBSERVATION_FLOOR_SECONDS);
    }

    public static int chaseBaseTicks() {
        return secondsToTicks(CHASE_BASE_SECONDS);
    }

    public static int chaseFloorTicks() {
        return secondsToTicks(CHASE_FLOOR_SECONDS);
    }

    /**
     * Until the spec is loaded, reading the entry is avoided and 200, the entry's default, is
     * returned instead.
     */
    public static int maxHealth() {
        return SPEC.isLoaded() ? MAX_HEALTH.get() : 200;
    }

    /**
     * Same loaded check as maxHealth, returning the armor default of 6 before the spec is loaded.
     */
    public static int armor() {
        return SPEC.isLoaded() ? ARMOR.get() : 6;
    }
}
