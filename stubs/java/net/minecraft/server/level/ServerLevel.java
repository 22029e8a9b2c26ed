// Stand-in for Minecraft's ServerLevel, written from the mod's calls (not the host's code).
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The server's level: ticks its time and entities, keeps saved data under
 * <game folder>/world/data and its entities and day time in <game folder>/world/<dimension>.dat.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Path entityFile;
    private int particlesSent;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, RegistryAccess registryAccess,
                       BiFunction<Integer, Integer, Holder<Biome>> biomes) {
        super(dimension, seed, false, registryAccess, biomes);
        this.server = server;
        Path world = server.getGameDir().resolve("world");
        this.dataStorage = new DimensionDataStorage(world.resolve("data"));
        this.entityFile = world.resolve(dimension.m_135782_().getPath() + ".dat");
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    @Override
    public DifficultyInstance m_6436_(BlockPos pos) {
        // Ignores the position and the level's state, while Minecraft derives this from the world
        // difficulty, the day time, the chunk's inhabited time and the moon phase.
        return new DifficultyInstance();
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Adds the entity unless one with its UUID is already here.
     */
    @Override
    public boolean m_7967_(Entity entity) {
        if (m_8791_(entity.m_20148_()) != null || entity.m_213877_()) {
            return false;
        }
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    @Nullable
    public Entity m_8791_(UUID uuid) {
        for (Entity entity : entities) {
            if (entity.m_20148_().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Counts the particles and answers how many players within 32 blocks they reached.
     */
    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        // Nothing is sent to any player here; the particles are only counted. Minecraft sends a
        // particle packet to each player it counts.
        particlesSent += count;
        Vec3 at = new Vec3(x, y, z);
        return (int) m_6907_().stream().filter(player -> player.m_20238_(at) <= 32.0D * 32.0D).count();
    }

    public int getParticlesSent() {
        return particlesSent;
    }

    public void tick() {
        advanceTime();
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.m_213877_()) {
                entity.m_8119_();
            }
        }
    }

    /**
     * Writes the dirty saved data and every entity but the players.
     */
    public void save() {
        dataStorage.save();
        ListTag list = new ListTag();
        for (Entity entity : entities) {
            if (!(entity instanceof ServerPlayer) && !entity.m_213877_()) {
                list.add(entity.save());
            }
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Entities", list);
        tag.putLong("DayTime", m_46468_());
        try {
            NbtIo.write(tag, entityFile);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void loadEntities() {
        if (!Files.exists(entityFile)) {
            return;
        }
        try {
            CompoundTag tag = NbtIo.read(entityFile);
            setDayTime(tag.getLong("DayTime"));
            ListTag list = tag.m_128437_("Entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                Entity entity = EntityType.loadEntity(list.m_128728_(i), this);
                if (entity != null) {
                    m_7967_(entity);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
