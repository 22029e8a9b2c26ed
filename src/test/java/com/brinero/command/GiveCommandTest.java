/*
 * Checks the give subcommand: each named item goes into the next free slot, a full inventory makes
 * the next item drop as an entity in the world, and a sender with no player, the console, is
 * refused with result 0.
 */
package com.brinero.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.TestWorld;

import host.HostExample;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.item.ItemEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GiveCommandTest {
    @Test
    void givesEachItemDropsWhenFullAndRefusesTheConsole(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "");
        String[] items = {"shepherd_spawn_egg", "renav_spawn_egg", "shepherd_note"};
        for (int slot = 0; slot < items.length; slot++) {
            assertTrue(host.run("/shepherd give " + items[slot]).contains("result 1"), items[slot]);
            // Slots 0, 1 and 2 fill in order because the inventory starts empty; the item's string
            // id carries the brinero namespace.
            assertEquals("brinero:" + items[slot], host.player.m_150109_().getItem(slot).getItem().toString());
        }

        // The notes stack to 1, so 33 more fill the 36 slots; the next one is dropped.
        for (int i = 0; i < 33; i++) {
            host.run("/shepherd give shepherd_note");
        }
        // No item entity exists yet, so every note given so far found a slot.
        assertTrue(TestWorld.all(host, ItemEntity.class).isEmpty());
        assertTrue(host.run("/shepherd give shepherd_note").contains("result 1"));
        List<ItemEntity> dropped = TestWorld.all(host, ItemEntity.class);
        assertEquals(1, dropped.size());
        assertEquals("brinero:shepherd_note", dropped.get(0).getItem().getItem().toString());

        // The console prefix runs the command without a player, which the command rejects with an
        // error line.
        List<String> console = host.run("console shepherd give shepherd_spawn_egg");
        assertTrue(console.contains("result 0"), console::toString);
        assertTrue(console.contains("console: [error] [牧羊人] give 必须由玩家执行"), console::toString);
    }
}
