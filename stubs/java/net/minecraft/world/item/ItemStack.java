// Stand-in for Minecraft's ItemStack, written from the mod's calls (not the host's code).
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(@Nullable Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * An empty stack still gives its item here, and EMPTY gives null; Minecraft answers Items.AIR
     * for any empty stack.
     */
    public Item getItem() {
        return item;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public int getMaxStackSize() {
        return item == null ? 64 : item.getMaxStackSize();
    }

    @Nullable
    public CompoundTag getTag() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().getCompound("display");
        display.m_128359_("Name", Component.Serializer.m_130703_(name));
        m_41784_().m_128365_("display", display);
        return this;
    }

    public Component getHoverName() {
        if (tag != null && tag.getCompound("display").m_128441_("Name")) {
            return Component.Serializer.fromJson(tag.getCompound("display").m_128461_("Name"));
        }
        return Component.m_237113_(String.valueOf(item));
    }

    public boolean sameItemAndTag(ItemStack other) {
        return item == other.item && Objects.equals(tag, other.tag);
    }

    /**
     * An empty stack is copied as a new stack here; Minecraft returns EMPTY.
     */
    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.copy();
        return copy;
    }

    public CompoundTag save() {
        CompoundTag saved = new CompoundTag();
        saved.m_128359_("id", isEmpty() ? "minecraft:air" : item.getKey().toString());
        saved.m_128405_("Count", count);
        if (tag != null) {
            saved.m_128365_("tag", tag);
        }
        return saved;
    }

    public static ItemStack of(CompoundTag saved) {
        // Nothing is caught here; Minecraft turns a failure to read the stack into EMPTY.
        Item item = Item.byKey(new ResourceLocation(saved.m_128461_("id")));
        if (item == null) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(item, saved.m_128451_("Count"));
        if (saved.m_128441_("tag")) {
            stack.tag = saved.getCompound("tag");
        }
        return stack;
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
