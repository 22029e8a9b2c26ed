// Stand-in for Minecraft's CommandSourceStack, written from the mod's calls (not the host's code).
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Who runs a command: a player (with the player's permission level) or the console (level 4).
 * Feedback goes to the player's messages or to the console output.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    @Nullable
    private final ServerPlayer player;
    private final int permissionLevel;

    private CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player.getServer(), player, player.getPermissionLevel());
    }

    public static CommandSourceStack forConsole(MinecraftServer server) {
        return new CommandSourceStack(server, null, 4);
    }

    @Nullable
    public ServerPlayer m_230896_() {
        return player;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public ServerLevel m_81372_() {
        return player != null && player.m_9236_() instanceof ServerLevel level ? level : server.overworld();
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        if (player != null) {
            player.sendSystemMessage(message.get());
        } else {
            server.log(message.get().getString());
        }
    }

    public void m_81352_(Component message) {
        if (player != null) {
            player.receive(ServerPlayer.Kind.ERROR, message.getString());
        } else {
            server.log("[error] " + message.getString());
        }
    }
}
