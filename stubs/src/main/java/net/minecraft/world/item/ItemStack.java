// Stand-in for Minecraft's ItemStack: a count of one item.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;

public class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public boolean is(Item other) {
        return !isEmpty() && item == other;
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && item.getTags().contains(tag.location());
    }

    /**
     * Keeps the item even when this stack is empty, where the game's copyWithCount gives EMPTY.
     */
    public ItemStack copyWithCount(int count) {
        return new ItemStack(item, count);
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public Component getHoverName() {
        return Component.literal(item.getName());
    }
}
