/*
 * Tracks, in one static in-memory set, the UUIDs of players who turned on a debug status line;
 * toggle and setEnabled change membership. tick, given the server and the world data, first drops
 * ids whose player m_11259_ can no longer find. It then builds one shared message and sends it to
 * every remaining player through m_5661_(message, true).
 */
package com.brinero.command;

import com.brinero.world.ShepherdWorldData;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ShepherdDebugHud {
    private static final Set<UUID> ENABLED_PLAYERS = new HashSet<>();

    private ShepherdDebugHud() {
    }

    public static boolean toggle(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        // remove reports whether the id was present, so one lookup decides the new state: an
        // enrolled player is removed and gets false, anyone else is added and gets true.
        if (ENABLED_PLAYERS.remove(playerId)) {
            return false;
        }
        ENABLED_PLAYERS.add(playerId);
        return true;
    }

    public static void setEnabled(ServerPlayer player, boolean enabled) {
        if (enabled) {
            ENABLED_PLAYERS.add(player.m_20148_());
        } else {
            ENABLED_PLAYERS.remove(player.m_20148_());
        }
    }

    public static void tick(MinecraftServer server, ShepherdWorldData data) {
        // Pruning comes first, so once every enrolled player has left, the early return skips
        // building the message.
        ENABLED_PLAYERS.removeIf(id -> server.m_6846_().m_11259_(id) == null);
        if (ENABLED_PLAYERS.isEmpty()) {
            return;
        }

        Component message = Component.m_237113_(data.debugHudLine() + " | anchors=" + data.getTargetForestCount());
        for (UUID playerId : ENABLED_PLAYERS) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
                player.m_5661_(message, true);
            }
        }
    }
}
