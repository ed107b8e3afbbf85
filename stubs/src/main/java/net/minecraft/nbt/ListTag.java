// Stand-in for Minecraft's ListTag: an ordered list of tags, kept as a JSON array.
package net.minecraft.nbt;

import com.google.gson.JsonArray;

public class ListTag implements Tag {

    private final JsonArray json;

    public ListTag() {
        this(new JsonArray());
    }

    ListTag(JsonArray json) {
        this.json = json;
    }

    @Override
    public JsonArray asJson() {
        return json;
    }

    public boolean add(Tag tag) {
        json.add(tag.asJson());
        return true;
    }

    public int size() {
        return json.size();
    }

    public CompoundTag getCompound(int index) {
        return json.get(index).isJsonObject() ? new CompoundTag(json.get(index).getAsJsonObject()) : new CompoundTag();
    }
}
