// Stand-in for Minecraft's Item: a kind of item, with its name and the ids of its item tags.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Item {

    private final String name;
    private final Set<ResourceLocation> tags;

    public Item(String name, Set<ResourceLocation> tags) {
        this.name = name;
        this.tags = tags;
    }

    public String getName() { return name; }

    public Set<ResourceLocation> getTags() { return tags; }
}
