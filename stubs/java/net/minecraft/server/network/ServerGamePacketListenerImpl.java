// Stand-in for Minecraft's ServerGamePacketListenerImpl, written from the mod's calls (not the host's code).
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * The player's connection: a sent packet is kept in the player's received log.
 */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void m_9829_(Packet<?> packet) {
        String text = packet instanceof ClientboundStopSoundPacket stop
                ? "stop_sound " + stop.name() + " " + stop.source()
                : packet.toString();
        player.receive(ServerPlayer.Kind.PACKET, text);
    }
}
