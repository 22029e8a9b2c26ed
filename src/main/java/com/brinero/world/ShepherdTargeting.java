/*
 * Picks a ServerPlayer to target, reading target state from ShepherdWorldData. Candidates pass
 * isOnlineSurvivalPlayer, and the forest lookups also require the target forest when one is set,
 * unless relentless combat is active, which switches them to the stored relentless UUIDs. Stored
 * UUIDs go through resolveOnlineSurvivalPlayer, so players who are offline or filtered out give an
 * empty Optional.
 */
package com.brinero.world;

import com.brinero.entity.ShepherdEntity;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ShepherdTargeting {
    private ShepherdTargeting() {
    }

    /**
     * While relentless combat is active, the forest check is skipped and only stored relentless
     * players count, measured from the position of from; an empty relentless set yields empty even
     * if forest players exist.
     */
    public static Optional<ServerPlayer> nearestTargetForestPlayer(ServerLevel level, ShepherdWorldData data, Entity from) {
        if (data.isRelentlessCombatActive()) {
            return nearestRelentlessTarget(level, data, from.m_20182_());
        }
        return level.m_6907_()
                .stream()
                .filter(player -> isValidCombatPlayer(level, data, player))
                .min(Comparator.comparingDouble(player -> player.m_20280_(from)));
    }

    public static Optional<ServerPlayer> nearestTargetForestPlayer(ServerLevel level, ShepherdWorldData data, Vec3 from) {
        if (data.isRelentlessCombatActive()) {
            return nearestRelentlessTarget(level, data, from);
        }
        return level.m_6907_()
                .stream()
                .filter(player -> isValidCombatPlayer(level, data, player))
                .min(Comparator.comparingDouble(player -> player.m_20238_(from)));
    }

    /**
     * Ignores position: returns the one stored pursuit player if it still resolves, and empty when
     * no UUID is stored.
     */
    public static Optional<ServerPlayer> offBiomePursuitPlayer(ServerLevel level, ShepherdWorldData data, Entity from) {
        return data.getOffBiomePursuitTargetUuid().flatMap(id -> resolveOnlineSurvivalPlayer(level, id));
    }

    public static Optional<ServerPlayer> offBiomePursuitPlayer(ServerLevel level, ShepherdWorldData data, Vec3 from) {
        return data.getOffBiomePursuitTargetUuid().flatMap(id -> resolveOnlineSurvivalPlayer(level, id));
    }

    public static Optional<ServerPlayer> nearestSurvivalPlayer(ServerLevel level, Entity from) {
        return level.m_6907_()
                .stream()
                .filter(ShepherdTargeting::isOnlineSurvivalPlayer)
                .min(Comparator.comparingDouble(player -> player.m_20280_(from)));
    }

    public static Optional<ServerPlayer> nearestRelentlessTarget(ServerLevel level, ShepherdWorldData data, Vec3 from) {
        return data.getRelentlessTargetUuids()
                .stream()
                .map(playerId -> resolveOnlineSurvivalPlayer(level, playerId))
                .flatMap(Optional::stream)
                .min(Comparator.comparingDouble(player -> player.m_20238_(from)));
    }

    /**
     * Without a target forest, any online survival player in this level qualifies; with one, the
     * biome id and the block position at the player must both satisfy isTargetForest.
     */
    public static boolean isValidCombatPlayer(ServerLevel level, ShepherdWorldData data, ServerPlayer player) {
        if (!isOnlineSurvivalPlayer(player) || player.m_9236_() != level) {
            return false;
        }
        return !data.hasTargetForest()
                || data.isTargetForest(ShepherdEntity.biomeIdAt(level, player.m_20183_()), player.m_20183_());
    }

    public static boolean isOnlineSurvivalPlayer(ServerPlayer player) {
        return !player.m_5833_() && !player.m_7500_() && player.m_6084_();
    }

    /**
     * Looks the UUID up server-wide, so the result must also be checked against this level; a null
     * lookup result becomes an empty Optional.
     */
    private static Optional<ServerPlayer> resolveOnlineSurvivalPlayer(ServerLevel level, UUID playerId) {
        return Optional.ofNullable(level.m_7654_().m_6846_().m_11259_(playerId))
                .filter(player -> player.m_9236_() == level)
                .filter(ShepherdTargeting::isOnlineSurvivalPlayer);
    }
}
