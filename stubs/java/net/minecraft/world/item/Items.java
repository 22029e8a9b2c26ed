// Stand-in for Minecraft's Items, written from the mod's calls (not the host's code).
package net.minecraft.world.item;

public final class Items {
    public static final Item f_42615_ = Item.host("written_book", new Item(new Item.Properties().m_41487_(16)));

    private Items() {
    }
}
