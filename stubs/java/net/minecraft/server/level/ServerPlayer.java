// Stand-in for Minecraft's ServerPlayer, written from the mod's calls (not the host's code).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * Keeps, in order, what reached the player: chat and action-bar messages, sounds heard and
 * packets sent, for the host to print.
 */
public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_;
    private final MinecraftServer server;
    private final List<Received> received = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        receive(actionBar ? Kind.ACTION_BAR : Kind.CHAT, message.getString());
    }

    public void sendSystemMessage(Component message) {
        receive(Kind.CHAT, message.getString());
    }

    @Override
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only the sound's id is logged and source, volume and pitch are dropped, where the game
        // sends a sound packet to the client.
        receive(Kind.SOUND, sound.m_11660_().toString());
    }

    @Override
    public void hearSound(SoundEvent sound, SoundSource source) {
        receive(Kind.SOUND, sound.m_11660_().toString());
    }

    public void receive(Kind kind, String text) {
        received.add(new Received(kind, text));
    }

    public List<Received> drainReceived() {
        List<Received> copy = List.copyOf(received);
        received.clear();
        return copy;
    }

    /**
     * The dead player stays in the level until it respawns.
     */
    @Override
    protected void m_6153_() {
        deathTime++;
    }

    /**
     * Full health at the given spot, as pressing Respawn does.
     */
    public void respawn(double x, double y, double z) {
        // Revives this same object; in the game a respawn builds a new ServerPlayer through
        // PlayerList, so there an old reference stops being the live player.
        revive();
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        m_7678_(x, y, z, 0.0F, 0.0F);
    }

    public enum Kind {
        CHAT,
        ERROR,
        ACTION_BAR,
        SOUND,
        PACKET
    }

    public record Received(Kind kind, String text) {
        @Override
        public String toString() {
            return kind.name().toLowerCase() + ": " + text;
        }
    }
}
