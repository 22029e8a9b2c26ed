// Stand-in for Minecraft's EntityType, written from the mod's calls (not the host's code).
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * A factory with a size. Its id comes from ForgeRegistries, or from the few host types below.
 */
public class EntityType<T extends Entity> {
    private static final Map<ResourceLocation, EntityType<?>> HOST_TYPES = new HashMap<>();
    public static final EntityType<Player> PLAYER = host("player", (type, level) -> null, 0.6F, 1.8F);
    public static final EntityType<ItemEntity> ITEM = host("item", ItemEntity::new, 0.25F, 0.25F);

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final String name;

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions, String name) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.name = name;
    }

    private static <T extends Entity> EntityType<T> host(String name, EntityFactory<T> factory, float width, float height) {
        EntityType<T> type = new EntityType<>(factory, new EntityDimensions(width, height), name);
        HOST_TYPES.put(new ResourceLocation("minecraft", name), type);
        return type;
    }

    @Nullable
    public T m_20615_(Level level) {
        return factory.create(this, level);
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public ResourceLocation getKey() {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return key != null ? key : new ResourceLocation("minecraft", name);
    }

    public String getDescription() {
        return name;
    }

    public Holder.Reference<EntityType<?>> m_204041_() {
        return Holder.Reference.create(ResourceKey.m_135785_(Registries.ENTITY_TYPE, getKey()), this, Set.of());
    }

    /**
     * Creates the entity on top of the block, finalises it as a new mob and adds it to the level.
     */
    @Nullable
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T entity = m_20615_(level);
        if (entity == null) {
            return null;
        }
        entity.m_20035_(pos, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.m_6518_(level, level.m_6436_(pos), reason, null, null);
        }
        return level.m_7967_(entity) ? entity : null;
    }

    @Nullable
    public static EntityType<?> byKey(ResourceLocation key) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
        return type != null ? type : HOST_TYPES.get(key);
    }

    /**
     * Builds the entity a saved tag describes, or null when its type is unknown.
     */
    @Nullable
    public static Entity loadEntity(CompoundTag tag, Level level) {
        EntityType<?> type = byKey(new ResourceLocation(tag.m_128461_("id")));
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity != null) {
            entity.load(tag);
        }
        return entity;
    }

    @Override
    public String toString() {
        return getKey().toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
            private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            // The category is dropped, so types built here carry no MobCategory, unlike the game's
            // builder.
            this.factory = factory;
            }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = new EntityDimensions(width, height);
            return this;
        }

        public Builder<T> m_20702_(int range) {
            // The range is ignored; the game stores it as the client tracking range.
            return this;
        }

        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, dimensions, name);
        }
    }
}
