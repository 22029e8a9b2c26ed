// Stand-in for Minecraft's Inventory, written from the mod's calls (not the host's code).
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

/**
 * 36 slots; the first 9 are the hotbar and one of them is selected.
 */
public class Inventory {
    public static final int SIZE = 36;
    private final ItemStack[] items = new ItemStack[SIZE];
    public int selected;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    /**
     * Fills matching stacks first, then empty slots; false when some of the stack is left over.
     */
    public boolean m_36054_(ItemStack stack) {
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            ItemStack slot = items[i];
            if (!slot.isEmpty() && slot.sameItemAndTag(stack) && slot.getCount() < slot.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.setCount(slot.getCount() + moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                ItemStack placed = stack.copy();
                placed.setCount(moved);
                items[i] = placed;
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public ItemStack getSelected() {
        return items[selected];
    }
}
