// Stand-in for Minecraft's Item: a kind of item, with its id, name and item tags.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Item {

    private final ResourceLocation id;
    private final String name;
    private final Set<ResourceLocation> tags;

    public Item(ResourceLocation id, String name, Set<ResourceLocation> tags) {
        this.id = id;
        this.name = name;
        this.tags = tags;
    }

    public ResourceLocation getId() { return id; }

    public String getName() { return name; }

    public Set<ResourceLocation> getTags() { return tags; }
}
