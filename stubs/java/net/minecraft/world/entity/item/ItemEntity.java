// Stand-in for Minecraft's ItemEntity, written from the mod's calls (not the host's code).
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A stack lying in the world. It is saved with the level and never picked up here.
 */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128365_("Item", item.save());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        item = ItemStack.of(tag.getCompound("Item"));
    }
}
