/*
 * Shared by the phase tests: a config with spawn chance 1.0, a 5-second observation countdown and
 * a 3-second chase countdown, plus helpers that tick until a phase, aim the player at the
 * observer, and measure horizontal angle and distance. Both until and keepLookingAtObserver
 * advance one tick at a time and end by asserting the phase they waited for, so a timeout fails
 * the test rather than returning.
 */
package com.brinero.phases;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brinero.TestWorld;
import com.brinero.entity.ShepherdEntity;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Short timers and the typed steps the phase tests share.
 */
final class Phases {
    /**
     * Base equal to floor leaves no room for the countdowns to shorten: observation always lasts
     * 100 ticks and the chase 60.
     */
    static final String TOML = """
            [spawning]
            spawn_chance = 1.0
            observation_base_seconds = 5
            observation_floor_seconds = 5
            chase_base_seconds = 3
            chase_floor_seconds = 3
            chase_unfound_seconds = 600
            [combat]
            shotgun_pellet_damage = 1.0
            """;

    private Phases() {
    }

    /**
     * Ticks one at a time until the world data reaches the phase; everything printed meanwhile.
     */
    static List<String> until(HostExample host, ShepherdPhase phase, int maxTicks) {
        List<String> output = new ArrayList<>();
        // The phase is read before each tick, so a phase already reached returns an empty list
        // without ticking.
        for (int i = 0; i < maxTicks && ShepherdWorldData.get(host.server).getPhase() != phase; i++) {
            output.addAll(host.run("tick"));
        }
        // On timeout the failure message carries every line printed, joined by newlines.
        assertEquals(phase, ShepherdWorldData.get(host.server).getPhase(), String.join("\n", output));
        return output;
    }

    /**
     * The player turns to the entity before every tick until the observer retreats.
     */
    static void keepLookingAtObserver(HostExample host) {
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        for (int i = 0; i < 100 && data.getPhase() == ShepherdPhase.OBSERVE; i++) {
            // Takes element 0 of all shepherds in the level on every pass, so it tracks the
            // observer as long as it is the only one.
            ShepherdEntity shepherd = TestWorld.all(host, ShepherdEntity.class).get(0);
            Vec3 to = shepherd.m_146892_().m_82546_(host.player.m_146892_());
            // Yaw from atan2(-dx, dz): a target along +Z gives 0, along -X gives 90, along +X
            // gives -90.
            float yaw = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
            // Pitch is negated, so a target above the eyes gives a negative pitch.
            float pitch = (float) -Math.toDegrees(Math.atan2(to.f_82480_, Math.hypot(to.f_82479_, to.f_82481_)));
            // Aim, then one tick, repeated up to 100 times while the phase is still OBSERVE.
            TestWorld.run(host, "look " + yaw + " " + pitch, "tick");
        }
        assertEquals(ShepherdPhase.RETREAT, data.getPhase());
    }

    /**
     * Cosine between the player's horizontal look and the horizontal way to the entity.
     */
    static double facing(HostExample host, Entity entity) {
        Vec3 look = host.player.m_20154_();
        Vec3 to = entity.m_20182_().m_82546_(host.player.m_20182_());
        // Only X and Z enter: the dot product divided by both horizontal lengths. Looking along +X
        // at an entity offset (3, 4) gives 3 / 5 = 0.6.
        return (look.f_82479_ * to.f_82479_ + look.f_82481_ * to.f_82481_)
                / Math.hypot(look.f_82479_, look.f_82481_) / Math.hypot(to.f_82479_, to.f_82481_);
    }

    static double horizontalDistance(HostExample host, Entity entity) {
        // Distance in X and Z only, ignoring height: offsets of 3 and 4 give 5.
        return Math.hypot(entity.m_20185_() - host.player.m_20185_(), entity.m_20189_() - host.player.m_20189_());
    }
}
