// Stand-in for Forge's ForgeSpawnEggItem, written from the mod's calls (not the host's code).
package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Used on a block, spawns its entity type on top of that block as a spawn egg does.
 */
public class ForgeSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> type;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor,
                             Properties properties) {
        super(properties);
        this.type = type;
    }

    public EntityType<? extends Mob> getType() {
        return type.get();
    }

    @Override
    public boolean useOn(Player player, BlockPos pos, ItemStack stack) {
        if (!(player.m_9236_() instanceof ServerLevel level) || type.get().spawn(level, pos.m_7494_(), MobSpawnType.SPAWN_EGG) == null) {
            return false;
        }
        if (!player.m_7500_()) {
            stack.shrink(1);
        }
        return true;
    }
}
