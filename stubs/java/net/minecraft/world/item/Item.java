// Stand-in for Minecraft's Item, written from the mod's calls (not the host's code).
package net.minecraft.world.item;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class Item {
    private static final Map<ResourceLocation, Item> HOST_ITEMS = new HashMap<>();

    static {
        // Loading Items names every host item, so byKey finds them before anything else asks.
        try {
            MethodHandles.lookup().ensureInitialized(Items.class);
        } catch (IllegalAccessException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final int maxStackSize;
    private final Rarity rarity;
    @Nullable
    private ResourceLocation hostKey;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
    }

    static Item host(String name, Item item) {
        item.hostKey = new ResourceLocation("minecraft", name);
        HOST_ITEMS.put(item.hostKey, item);
        return item;
    }

    @Nullable
    public static Item byKey(ResourceLocation key) {
        Item item = ForgeRegistries.ITEMS.getValue(key);
        return item != null ? item : HOST_ITEMS.get(key);
    }

    public ResourceLocation getKey() {
        return hostKey != null ? hostKey : ForgeRegistries.ITEMS.getKey(this);
    }

    /**
     * Each call builds a new holder here, while Minecraft hands back the one reference the item
     * keeps for its whole life.
     */
    public Holder.Reference<Item> m_204114_() {
        return Holder.Reference.create(ResourceKey.m_135785_(Registries.ITEM, getKey()), this, Set.of());
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public Rarity getRarity() {
        return rarity;
    }

    /**
     * The player uses the stack on the block at pos; true when something happened.
     */
    public boolean useOn(Player player, BlockPos pos, ItemStack stack) {
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(getKey());
    }

    public static class Properties {
        private int maxStackSize = 64;
        private Rarity rarity = Rarity.COMMON;

        public Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }
}
