/*
 * Starts the host with a config override and checks three things: the mod's entity types, items
 * and sounds are registered, and max_health from the toml reaches a newly created shepherd. A
 * second case starts with no config file at all and reads back the file that first load writes.
 */
package com.brinero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.registry.ModEntities;

import host.HostExample;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModLoadingTest {
    @Test
    void loadingFillsTheRegistriesAndAppliesTheConfig(@TempDir Path gameDir) throws Exception {
        HostExample host = TestWorld.start(gameDir, "[combat]\nmax_health = 321\n");

        assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation("brinero", "shepherd")));
        assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation("brinero", "renav")));
        for (String item : new String[]{"shepherd_spawn_egg", "renav_spawn_egg", "shepherd_note"}) {
            assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation("brinero", item)), item);
        }
        // Exactly 20 sound events sit under the brinero namespace, so adding or removing one means
        // changing this count.
        assertEquals(20, ForgeRegistries.SOUND_EVENTS.getKeys().stream().filter(key -> key.getNamespace().equals("brinero")).count());
        // The shepherd created from the registered type reports 321 through m_21233_, which
        // matches the toml rather than the default of 200 asserted in the next test.
        assertEquals(321.0F, ModEntities.SHEPHERD.get().m_20615_(host.level).m_21233_());
    }

    @Test
    void firstLoadWritesTheConfigSections(@TempDir Path gameDir) throws Exception {
        // TestWorld.start is not used here, so no toml exists beforehand and loading writes one
        // filled with defaults.
        new HostExample(gameDir, 0L);

        String toml = Files.readString(gameDir.resolve("config/brinero-common.toml"));
        for (String section : new String[]{"[spawning]", "[combat]", "[cooldown]", "[drops]"}) {
            assertTrue(toml.contains(section), section);
        }
        assertTrue(toml.contains("max_health = 200"));
    }
}
