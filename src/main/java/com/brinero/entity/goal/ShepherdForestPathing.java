/*
 * Finds places for the shepherd to move to relative to a player: escape points away from them,
 * hidden watching spots in front of them, and firing positions at mid range. Each search samples
 * horizontal points in rings or fans and turns each column into a block the shepherd fits on with
 * standableAt. Most searches also keep only blocks the navigation can path to, via canReach. The
 * survivors are then scored, or the first hit is taken. Cover and shot checks are block raycasts
 * between eye or muzzle height and the player.
 */
package com.brinero.entity.goal;

import com.brinero.entity.ShepherdEntity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

final class ShepherdForestPathing {
    /**
     * Number of blocks, starting at the candidate block itself and going up, that must have an
     * empty collision shape with no leaves or fluid.
     */
    private static final int BODY_CLEARANCE_BLOCKS = 4;
    /**
     * Largest block distance allowed between a partial path's end node and the target.
     */
    private static final int PATH_REACH_MARGIN = 2;
    /**
     * Height above a destination's bottom centre from which shot lines are traced.
     */
    private static final double MUZZLE_Y_OFFSET = 1.05D;

    private ShepherdForestPathing() {
    }

    /**
     * Samples rings at baseDistance, +8 and +16 blocks along the away direction, rejects spots
     * closer than 12 blocks to the player, and scores cover highly. When the shepherd and player
     * share a column, the negated m_20154_ vector of the shepherd is the direction.
     */
    static Optional<Vec3> findRetreatDestination(ServerLevel level, ShepherdEntity shepherd, ServerPlayer player, double baseDistance) {
        Vec3 away = horizontalAwayFrom(shepherd.m_20182_(), player.m_20182_(), shepherd.m_20154_().m_82490_(-1.0D));
        return findEscapeDestination(level, shepherd, player, away, baseDistance, 12.0D, true);
    }

    /**
     * Same search as the retreat, but with rings at 24, 32 and 40 blocks and a 16-block minimum
     * distance from the player.
     */
    static Optional<Vec3> findFleeDestination(ServerLevel level, ShepherdEntity shepherd, ServerPlayer player) {
        Vec3 away = horizontalAwayFrom(shepherd.m_20182_(), player.m_20182_(), shepherd.m_20154_().m_82490_(-1.0D));
        return findEscapeDestination(level, shepherd, player, away, 24.0D, 16.0D, true);
    }

    static Optional<Vec3> findEmergencyAwayDestination(ServerLevel level, ShepherdEntity shepherd, ServerPlayer player) {
        // Up to 8 random land positions are drawn with ranges 24 and 8 away from the player's
        // position; a null or rejected draw just uses up one try, and the first accepted block is
        // returned at its bottom centre.
        for (int i = 0; i < 8; i++) {
            Vec3 fallback = LandRandomPos.m_148521_(shepherd, 24, 8, player.m_20182_());
            if (fallback != null) {
                BlockPos pos = BlockPos.m_274446_(fallback);
                if (isStandable(level, shepherd, pos) && canReach(shepherd, pos)) {
                    return Optional.of(Vec3.m_82539_(pos));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Unlike the other searches this one neither scores nor checks reachability; the first
     * standable sample wins. It uses 4 rings at distance, +8, +16 and +24, each with 9 sideways
     * offsets from -12 to +12 in steps of 3.
     */
    static Optional<Vec3> findDirectAwayDestination(ServerLevel level, ShepherdEntity shepherd, ServerPlayer player, double distance) {
        Vec3 away = horizontalAwayFrom(shepherd.m_20182_(), player.m_20182_(), shepherd.m_20154_().m_82490_(-1.0D));
        // Horizontal perpendicular to away, e.g. away (1,0,0) gives side (0,0,1), so lateral
        // offsets fan out across the escape line.
        Vec3 side = new Vec3(-away.f_82481_, 0.0D, away.f_82479_);
        Vec3 origin = shepherd.m_20182_();
        for (int ring = 0; ring < 4; ring++) {
            double ringDistance = distance + ring * 8.0D;
            for (int i = 0; i < 9; i++) {
                // i runs 0..8, so the farthest left offset (-12) is tried before the centre line
                // (i = 4, offset 0).
                double lateral = (i - 4) * 3.0D;
                Vec3 sample = origin.m_82549_(away.m_82490_(ringDistance)).m_82549_(side.m_82490_(lateral));
                Optional<BlockPos> candidate = standableAt(level, shepherd, Mth.m_14107_(sample.f_82479_), Mth.m_14107_(sample.f_82481_));
                if (candidate.isPresent()) {
                    return Optional.of(Vec3.m_82539_(candidate.get()));
                }
            }
        }
        return Optional.empty();
    }

    static Optional<BlockPos> findObserveDestination(ServerLevel level, ShepherdEntity shepherd, ServerPlayer player) {
        // The player's view is flattened; a view pointing almost straight up or down falls back to
        // +Z so normalising never divides by near zero.
        Vec3 playerLook = new Vec3(player.m_20154_().f_82479_, 0.0D, player.m_20154_().f_82481_);
        if (playerLook.m_82556_() < 0.01D) {
            playerLook = new Vec3(0.0D, 0.0D, 1.0D);
        }
        playerLook = playerLook.m_82541_();

        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int ring = 0; ring < 3; ring++) {
            // Three rings with radii in [12,13), [14,15) and [16,17), since the random part adds a
            // value in [0,1).
            double radius = 12.0D + ring * 2.0D + level.f_46441_.m_188500_();
            for (int i = 0; i < 20; i++) {
                // 20 angles 18 degrees apart, each shifted by up to 0.25 radians of jitter.
                double angle = Math.PI * 2.0D * i / 20.0D + level.f_46441_.m_188500_() * 0.25D;
                int x = player.m_20183_().m_123341_() + Mth.m_14107_(Math.cos(angle) * radius);
                int z = player.m_20183_().m_123343_() + Mth.m_14107_(Math.sin(angle) * radius);
                Optional<BlockPos> candidate = standableAt(level, shepherd, x, z);
                if (candidate.isEmpty() || !canReach(shepherd, candidate.get())) {
                    continue;
                }
                BlockPos pos = candidate.get();
                Vec3 fromPlayer = Vec3.m_82512_(pos).m_82546_(player.m_20182_());
                Vec3 horizontalFromPlayer = new Vec3(fromPlayer.f_82479_, 0.0D, fromPlayer.f_82481_);
                if (horizontalFromPlayer.m_82556_() < 0.01D) {
                    continue;
                }
                horizontalFromPlayer = horizontalFromPlayer.m_82541_();
                double frontDot = playerLook.m_82526_(horizontalFromPlayer);
                // Keeps only spots within about 69.5 degrees of where the player is facing, since
                // acos(0.35) is about 69.5 degrees.
                if (frontDot < 0.35D) {
                    continue;
                }
                boolean obscured = hasCoverFromPlayer(level, shepherd, player, Vec3.m_82539_(pos));
                // Penalises horizontal distance away from 14 blocks, e.g. 17 blocks gives -12.
                double distanceScore = -Math.abs(fromPlayer.m_165924_() - 14.0D) * 4.0D;
                double blindSpotScore = frontDot * 16.0D;
                // Cover outweighs the other terms: front alignment adds at most 16 and forest at
                // most 60. Example: covered, frontDot 0.8, 13 blocks away, forest 4 gives 70 +
                // 12.8 - 4 + 20 = 98.8.
                double coverScore = obscured ? 70.0D : 0.0D;
                double forestScore = nearbyForestCover(level, pos) * 5.0D;
                double score = coverScore + blindSpotScore + distanceScore + forestScore;
                if (score > bestScore) {
                    bestScore = score;
                    best = pos;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    static Optional<Vec3> findCombatShootingPosition(ServerLevel level, ShepherdEntity shepherd, ServerPlayer player) {
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        double minDistance = 4.5D;
        double maxDistance = 15.5D;
        // Radii 8, 10.5, 13 and 15.5 blocks; each ring has at least 16 samples, and larger rings
        // have ceil(radius * 4), i.e. 32, 42, 52 and 62.
        for (double radius = 8.0D; radius <= maxDistance; radius += 2.5D) {
            int samples = Math.max(16, Mth.m_14165_(radius * 4.0D));
            for (int i = 0; i < samples; i++) {
                double angle = Math.PI * 2.0D * i / samples;
                int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * radius);
                int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * radius);
                Optional<BlockPos> candidate = standableAt(level, shepherd, x, z);
                if (candidate.isEmpty() || !canReach(shepherd, candidate.get())) {
                    continue;
                }
                BlockPos pos = candidate.get();
                Vec3 destination = Vec3.m_82539_(pos);
                double playerDistance = destination.m_82554_(player.m_20182_());
                // The snapped block can land off the ring, so the real 3D distance to the player
                // is checked again against 4.5..15.5 blocks. Side blocks must also be open.
                if (playerDistance < minDistance || playerDistance > maxDistance || !hasLateralClearance(level, pos)) {
                    continue;
                }
                if (!hasShotLineToPlayer(level, shepherd, player, destination)) {
                    continue;
                }

                double idealDistanceScore = -Math.abs(playerDistance - 10.0D) * 6.0D;
                double travelScore = -destination.m_82554_(shepherd.m_20182_()) * 1.5D;
                double heightScore = -Math.abs(destination.f_82480_ - player.m_20186_()) * 2.0D;
                // Example: 10 blocks from the player, 6 blocks of travel and 1 block of height
                // difference gives 100 + 0 - 9 - 2 = 89; the base of 100 does not change the
                // ranking.
                double score = 100.0D + idealDistanceScore + travelScore + heightScore;
                if (score > bestScore) {
                    bestScore = score;
                    best = pos;
                }
            }
        }
        return best == null ? Optional.empty() : Optional.of(Vec3.m_82539_(best));
    }

    /**
     * Tries 3 rings at distance, +8 and +16 blocks along away, each with 11 sideways offsets from
     * -15 to +15 in steps of 3. Spots closer than minPlayerDistance to the player are dropped.
     * Both callers pass preferCover as true.
     */
    private static Optional<Vec3> findEscapeDestination(ServerLevel level, ShepherdEntity shepherd, ServerPlayer player, Vec3 away, double distance, double minPlayerDistance, boolean preferCover) {
        Vec3 origin = shepherd.m_20182_();
        Vec3 side = new Vec3(-away.f_82481_, 0.0D, away.f_82479_);
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int ring = 0; ring < 3; ring++) {
            double ringDistance = distance + ring * 8.0D;
            for (int i = -5; i <= 5; i++) {
                double lateral = i * 3.0D;
                Vec3 sample = origin.m_82549_(away.m_82490_(ringDistance)).m_82549_(side.m_82490_(lateral));
                Optional<BlockPos> candidate = standableAt(level, shepherd, Mth.m_14107_(sample.f_82479_), Mth.m_14107_(sample.f_82481_));
                if (candidate.isEmpty() || !canReach(shepherd, candidate.get())) {
                    continue;
                }

                BlockPos pos = candidate.get();
                Vec3 destination = Vec3.m_82539_(pos);
                double playerDistance = destination.m_82554_(player.m_20182_());
                if (playerDistance < minPlayerDistance) {
                    continue;
                }

                double distanceScore = playerDistance * 3.0D;
                double coverScore = preferCover && hasCoverFromPlayer(level, shepherd, player, destination) ? 60.0D : 0.0D;
                double forestScore = nearbyForestCover(level, pos) * 4.0D;
                double lateralPenalty = Math.abs(lateral) * 0.8D;
                // Example: 20 blocks from the player (60), covered (60), forest 5 (20), lateral 9
                // (-7.2), ring 1 (-4) scores 128.8.
                double score = distanceScore + coverScore + forestScore - lateralPenalty - ring * 4.0D;
                if (score > bestScore) {
                    bestScore = score;
                    best = destination;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    // Scans from just above the surface (ignoring leaves) down a few blocks for a spot the shepherd fits into.
    private static Optional<BlockPos> standableAt(ServerLevel level, ShepherdEntity shepherd, int x, int z) {
        int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Seven heights are tried from the top down, so the highest block that fits wins.
        for (int dy = 1; dy >= -5; dy--) {
            BlockPos candidate = new BlockPos(x, topY + dy, z);
            if (isStandable(level, shepherd, candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private static boolean isStandable(ServerLevel level, ShepherdEntity shepherd, BlockPos pos) {
        // The block below must give support, and the block itself plus the three above it must be
        // empty space.
        if (!hasGroundSupport(level, pos.m_7495_())) {
            return false;
        }
        for (int i = 0; i < BODY_CLEARANCE_BLOCKS; i++) {
            if (!isClearBodySpace(level, pos.m_6630_(i))) {
                return false;
            }
        }

        // The shepherd's current box is moved so it sits centred on the block at its floor height,
        // then grown by 0.03 so touching blocks also count.
        AABB movedBounds = shepherd.m_20191_()
                .m_82386_(pos.m_123341_() + 0.5D - shepherd.m_20185_(), pos.m_123342_() - shepherd.m_20186_(), pos.m_123343_() + 0.5D - shepherd.m_20189_())
                .m_82406_(0.03D);
        return level.m_45756_(shepherd, movedBounds) && !boundsTouchLeaves(level, movedBounds);
    }

    /**
     * Each of the four side neighbours, and the block above each, must be empty space with no
     * leaves or fluid.
     */
    private static boolean hasLateralClearance(ServerLevel level, BlockPos pos) {
        BlockPos[] checks = new BlockPos[]{
                pos.m_122012_(),
                pos.m_122019_(),
                pos.m_122029_(),
                pos.m_122024_()
        };
        for (BlockPos check : checks) {
            if (!isClearBodySpace(level, check) || !isClearBodySpace(level, check.m_7494_())) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasGroundSupport(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Ground is any block with a non-empty collision shape, except leaves and blocks holding
        // fluid.
        return !(state.m_60734_() instanceof LeavesBlock) && state.m_60819_().m_76178_() && !state.m_60742_(level, pos, CollisionContext.m_82749_()).m_83281_();
    }

    private static boolean isClearBodySpace(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // The opposite test: empty collision shape, not leaves, no fluid.
        return !(state.m_60734_() instanceof LeavesBlock) && state.m_60819_().m_76178_() && state.m_60742_(level, pos, CollisionContext.m_82749_()).m_83281_();
    }

    // A partial path still counts if it ends within a small margin of the target.
    private static boolean canReach(ShepherdEntity shepherd, BlockPos pos) {
        // Accuracy 0 asks for a path to the block itself; a null path means the target was
        // rejected outright.
        Path path = shepherd.m_21573_().m_7864_(pos, 0);
        if (path == null) {
            return false;
        }
        if (path.m_77403_()) {
            return true;
        }
        BlockPos end = path.m_77395_() == null ? null : path.m_77395_().m_77288_();
        return end != null && end.m_123333_(pos) <= PATH_REACH_MARGIN;
    }

    /**
     * The floor of each max corner is included, so every block cell the box overlaps, including
     * those only touched at the edge, is scanned; fluid counts like leaves.
     */
    private static boolean boundsTouchLeaves(ServerLevel level, AABB bounds) {
        int minX = Mth.m_14107_(bounds.f_82288_);
        int minY = Mth.m_14107_(bounds.f_82289_);
        int minZ = Mth.m_14107_(bounds.f_82290_);
        int maxX = Mth.m_14107_(bounds.f_82291_);
        int maxY = Mth.m_14107_(bounds.f_82292_);
        int maxZ = Mth.m_14107_(bounds.f_82293_);
        for (BlockPos pos : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof LeavesBlock || !state.m_60819_().m_76178_()) {
                return true;
            }
        }
        return false;
    }

    private static int nearbyForestCover(ServerLevel level, BlockPos center) {
        int score = 0;
        // Scans a 7 x 5 x 7 box from the centre's level up to 4 blocks above; leaves add 1, blocks
        // in tag f_13106_ add 2, and the total is capped at 12.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-3, 0, -3), center.m_7918_(3, 4, 3))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof LeavesBlock) {
                score++;
            } else if (state.m_204336_(BlockTags.f_13106_)) {
                score += 2;
            }
        }
        return Math.min(score, 12);
    }

    // True when a block sits between the player's eyes and the shepherd's eyes at the destination.
    private static boolean hasCoverFromPlayer(ServerLevel level, ShepherdEntity shepherd, ServerPlayer player, Vec3 destination) {
        Vec3 start = player.m_146892_();
        Vec3 end = destination.m_82520_(0.0D, shepherd.m_20192_(), 0.0D);
        HitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The ray must hit more than 0.5 squared units short of the destination's eye point, so a
        // hit right at the endpoint does not count as cover.
        return hit.m_6662_() != HitResult.Type.MISS && hit.m_82450_().m_82557_(start) < end.m_82557_(start) - 0.5D;
    }

    private static boolean hasLineOfSightToPlayer(ServerLevel level, ShepherdEntity shepherd, ServerPlayer player, Vec3 destination) {
        Vec3 start = destination.m_82520_(0.0D, shepherd.m_20192_(), 0.0D);
        Vec3 end = player.m_146892_();
        HitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shepherd));
        // The reverse of the cover test: traced from the destination's eye height to the player's
        // eyes with the shepherd as the trace entity, and true when nothing blocks before the end.
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(start) >= end.m_82557_(start) - 0.5D;
    }

    static boolean hasShotLineToPlayer(ServerLevel level, ShepherdEntity shepherd, ServerPlayer player, Vec3 destination) {
        Vec3 direction = player.m_146892_().m_82546_(destination.m_82520_(0.0D, MUZZLE_Y_OFFSET, 0.0D));
        // A muzzle point almost at the player's eyes gives no usable direction, so the check
        // fails.
        if (direction.m_82556_() < 0.01D) {
            return false;
        }
        // The trace starts 0.9 blocks toward the player rather than at the destination itself.
        Vec3 muzzle = destination.m_82520_(0.0D, MUZZLE_Y_OFFSET, 0.0D).m_82549_(direction.m_82541_().m_82490_(0.9D));
        // Eyes, 65% and 45% of the player's height are tried in turn; one clear line is enough,
        // with 0.25 squared units of slack before the target.
        Vec3[] targets = new Vec3[]{
                player.m_146892_(),
                player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.65D, 0.0D),
                player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.45D, 0.0D)
        };
        for (Vec3 target : targets) {
            HitResult hit = level.m_45547_(new ClipContext(muzzle, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shepherd));
            if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(muzzle) >= target.m_82557_(muzzle) - 0.25D) {
                return true;
            }
        }
        return false;
    }

    private static Vec3 horizontalAwayFrom(Vec3 origin, Vec3 threat, Vec3 fallback) {
        Vec3 away = origin.m_82546_(threat);
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (away.m_82556_() < 0.01D) {
            away = new Vec3(fallback.f_82479_, 0.0D, fallback.f_82481_);
        }
        // With a zero fallback too, +Z is used so the result always has unit length.
        if (away.m_82556_() < 0.01D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return away.m_82541_();
    }
}
