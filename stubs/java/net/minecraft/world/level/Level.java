// Stand-in for Minecraft's Level, written from the mod's calls (not the host's code).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Blocks in a map (air by default), one biome per column from the function the level is made
 * with, a day and game time, and the entities in it.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.DIMENSION, new ResourceLocation("minecraft", "overworld"));
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    public final RandomSource f_46441_;
    public final boolean f_46443_;

    private final ResourceKey<Level> dimension;
    private final BiFunction<Integer, Integer, Holder<Biome>> biomes;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private Terrain terrain = (x, y, z) -> Blocks.AIR.defaultBlockState();
    private int terrainTop = MIN_Y - 1;
    private final Map<Long, Integer> columnTops = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, long seed, boolean clientSide, RegistryAccess registryAccess,
                    BiFunction<Integer, Integer, Holder<Biome>> biomes) {
        this.dimension = dimension;
        this.f_46441_ = RandomSource.create(seed);
        this.f_46443_ = clientSide;
        this.registryAccess = registryAccess;
        this.biomes = biomes;
        this.damageSources = new DamageSources(registryAccess);
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public long m_46468_() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    protected void advanceTime() {
        dayTime++;
    }

    @Override
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    @FunctionalInterface
    public interface Terrain {
        BlockState blockAt(int x, int y, int z);
    }

    @Override
    public int m_141937_() {
        return MIN_Y;
    }

    @Override
    public int m_151558_() {
        return MAX_Y;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Above and below the build range this still asks the terrain; Minecraft answers void air
        // there.
        BlockState state = blocks.get(pos);
        return state != null ? state : terrain.blockAt(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /**
     * The blocks of every position not set in the map; nothing of it lies above top.
     */
    public void setTerrain(Terrain terrain, int top) {
        this.terrain = terrain;
        this.terrainTop = top;
    }

    public void setBlock(BlockPos pos, BlockState state) {
        // Any y is stored and no neighbours are updated here; Minecraft refuses positions outside
        // the build range and runs block updates.
        BlockPos key = pos.m_7949_();
        blocks.put(key, state);
        columnTops.merge(column(key.m_123341_(), key.m_123343_()), key.m_123342_(), Math::max);
    }

    private static long column(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        // The biome depends only on x and z here; Minecraft keeps biomes in 4-block cells that
        // vary with y as well.
        return biomes.apply(pos.m_123341_(), pos.m_123343_());
    }

    /**
     * The y just above the highest block the type counts: motion-blocking types count blocks that
     * collide and fluids; NO_LEAVES skips leaves; WORLD_SURFACE counts every non-air block.
     */
    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = Math.max(terrainTop, columnTops.getOrDefault(column(x, z), MIN_Y - 1));
        for (int y = top; y >= MIN_Y; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = m_8055_(pos);
            if (state.m_60713_(Blocks.AIR)) {
                continue;
            }
            boolean blocking = !state.m_60812_(this, pos).m_83281_() || !state.m_60819_().m_76178_();
            if (type == Heightmap.Types.WORLD_SURFACE
                    || blocking && !(type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES && state.m_60734_() instanceof LeavesBlock)) {
                return y + 1;
            }
        }
        return MIN_Y;
    }

    /**
     * The standing y over the highest colliding block at or below startY in the column.
     */
    public int groundBelow(int x, int startY, int z) {
        for (int y = startY; y >= MIN_Y; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!m_8055_(pos).m_60812_(this, pos).m_83281_()) {
                return y + 1;
            }
        }
        return MIN_Y;
    }

    @Override
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        for (BlockPos pos : BlockPos.m_121976_((int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_), (int) Math.floor(box.f_82290_),
                (int) Math.ceil(box.f_82291_) - 1, (int) Math.ceil(box.f_82292_) - 1, (int) Math.ceil(box.f_82293_) - 1)) {
            if (!m_8055_(pos).m_60812_(this, pos).m_83281_()
                    && box.intersects(new AABB(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                    pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1))) {
                return false;
            }
        }
        // Boats are the only entities that block here and there is no world border test; Minecraft
        // also checks other collidable entities and, for an entity, the border.
        return m_6443_(Boat.class, box, boat -> boat != entity).isEmpty();
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().intersects(box)
                    && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /**
     * Each player within 16 blocks, times the volume when it is above 1, hears it.
     */
    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        double range = 16.0D * Math.max(1.0F, volume);
        for (Player player : m_6907_()) {
            if (player != except && player.m_20238_(new net.minecraft.world.phys.Vec3(x, y, z)) <= range * range) {
                player.hearSound(sound, source);
            }
        }
    }
}
