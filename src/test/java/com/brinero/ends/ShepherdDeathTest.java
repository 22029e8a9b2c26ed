/*
 * Covers both kill endings. The first test zeroes the shepherd's damage, sets a 5-day kill
 * cooldown and a certain renav note drop, then kills the renav and checks that no renav returns in
 * 300 ticks. It then kills the shepherd and follows its death: the music stops at once, and the
 * entity stays while animating until a later tick removes it as KILLED with its diary and the
 * cooldown. The second saves partway through the death and restarts a host on the same directory
 * to show the death still completes.
 */
package com.brinero.ends;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.TestWorld;
import com.brinero.entity.RenavEntity;
import com.brinero.entity.ShepherdEntity;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShepherdDeathTest {
    /** A dropped item entity holding a written book, as the host describes it; the author follows. */
    private static final String BOOK = "added minecraft:item \\S+ at .* minecraft:written_book \".*\" by ";

    @Test
    void renavThenShepherdDieWithTheirDiariesAndTheKillCooldown(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "[combat]\nshotgun_pellet_damage = 0.0\nshotgun_pellet_knockback = 0.0\n"
                + "punch_damage = 0.0\n[cooldown]\nkill_days = 5\n[drops]\nrenav_note_drop_chance = 1.0\n");
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        TestWorld.run(host, "/shepherd force_forest", "look -90 0", "/shepherd spawn_phase2", "tick 20");

        // The first combat pass brought a renav in; kill it at close range.
        List<String> out = TestWorld.run(host, "tp " + near(TestWorld.all(host, RenavEntity.class).get(0)), "attack 1000");
        assertTrue(out.stream().anyMatch(line -> line.matches(BOOK + "Renav")), out::toString);
        // The flag set by the renav kill still holds after 300 ticks, and with no renav UUID
        // recorded, no replacement came.
        assertTrue(data.isRenavKilledThisEncounter());
        out = TestWorld.run(host, "tick 300");
        assertFalse(out.stream().anyMatch(line -> line.startsWith("added brinero:renav")), out::toString);
        assertTrue(data.isRenavKilledThisEncounter() && data.getRenavUuid().isEmpty());

        // The shepherd: 25 ticks of death animation, then the diary, the stop packet and the cooldown.
        ShepherdEntity shepherd = TestWorld.all(host, ShepherdEntity.class).get(0);
        // Twenty-four ticks after the attack the shepherd is still in the level and animating; the
        // single tick below completes the death.
        out = TestWorld.run(host, "tp " + near(shepherd), "attack 1000", "tick 24");
        assertTrue(out.contains("packet: stop_sound brinero:shepherd.phase2_music HOSTILE"), out::toString);
        assertTrue(host.level.getAllEntities().contains(shepherd) && shepherd.isShepherdDeathAnimating());
        // The cooldown waits for the removal, not for the lethal hit.
        assertFalse(data.isInCooldown());
        out = TestWorld.run(host, "tick");
        assertTrue(out.stream().anyMatch(line -> line.matches("removed brinero:shepherd .*\\(KILLED\\)")), out::toString);
        assertTrue(out.stream().anyMatch(line -> line.matches(BOOK + "The Shepherd")), out::toString);
        assertTrue(data.isInCooldown());
        // The debug output shows the cooldown end day taken from kill_days = 5.
        assertTrue(TestWorld.run(host, "/shepherd debug").stream().anyMatch(line -> line.contains("冷却=到第5天")));
    }

    @Test
    void aShepherdSavedWhileDyingStillDropsItsDiaryAndStartsTheCooldown(@TempDir Path gameDir) {
        // Pellet knockback keeps its default here, unlike the first test.
        HostExample host = TestWorld.start(gameDir, "[combat]\nshotgun_pellet_damage = 0.0\npunch_damage = 0.0\n");
        TestWorld.run(host, "/shepherd force_forest", "look -90 0", "/shepherd spawn_phase2", "tick 20");
        ShepherdEntity shepherd = TestWorld.all(host, ShepherdEntity.class).get(0);
        // The world is saved five ticks into the death, so finishing the death after the restart
        // depends on what this save wrote.
        TestWorld.run(host, "tp " + near(shepherd), "attack 1000", "tick 5", "save");

        // The restart's first second replays most of the death; the rest ends it.
        HostExample restarted = new HostExample(gameDir, 0L);
        List<String> out = TestWorld.run(restarted, "tick 10");
        assertTrue(out.stream().anyMatch(line -> line.matches(BOOK + "The Shepherd")), out::toString);
        assertTrue(TestWorld.all(restarted, ShepherdEntity.class).isEmpty());
        assertTrue(ShepherdWorldData.get(restarted.server).isInCooldown());
    }

    /**
     * Formats a tp target two blocks along X from the entity at height 65: an entity at x 10.3, z
     * 4.5 gives "12.3 65 4.5".
     */
    private static String near(Entity entity) {
        return (entity.m_20185_() + 2) + " 65 " + entity.m_20189_();
    }
}
