// Stand-in for Minecraft's CompoundTag: named values, kept as a JSON object. Getters of missing keys
// give 0, false, "" or an empty tag, as the game's do.
package net.minecraft.nbt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {

    /** Encodes a compound as itself and parses back any tag that is a compound. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
        }

        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag compound
                    ? DataResult.success(compound)
                    : DataResult.error(() -> "Not a compound tag: " + tag);
        }
    };

    private final JsonObject json;

    public CompoundTag() {
        this(new JsonObject());
    }

    public CompoundTag(JsonObject json) {
        this.json = json;
    }

    @Override
    public JsonObject asJson() {
        return json;
    }

    public Set<String> getAllKeys() {
        return json.keySet();
    }

    public boolean contains(String key) {
        return json.has(key);
    }

    public void put(String key, Tag tag) {
        json.add(key, tag.asJson());
    }

    /** The compound or list under the key; values of other kinds are read with their own getters. */
    public Tag get(String key) {
        JsonElement element = json.get(key);
        if (element == null) return null;
        if (element.isJsonObject()) return new CompoundTag(element.getAsJsonObject());
        if (element.isJsonArray()) return new ListTag(element.getAsJsonArray());
        return null;
    }

    public CompoundTag getCompound(String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonObject() ? new CompoundTag(element.getAsJsonObject()) : new CompoundTag();
    }

    /**
     * The type argument is ignored here, so any array comes back; Minecraft returns an empty list
     * if the elements are of another type.
     */
    public ListTag getList(String key, int type) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonArray() ? new ListTag(element.getAsJsonArray()) : new ListTag();
    }

    public void putString(String key, String value) { json.addProperty(key, value); }

    public String getString(String key) { return json.has(key) ? json.get(key).getAsString() : ""; }

    public void putInt(String key, int value) { json.addProperty(key, value); }

    public int getInt(String key) { return json.has(key) ? json.get(key).getAsInt() : 0; }

    public void putLong(String key, long value) { json.addProperty(key, value); }

    public long getLong(String key) { return json.has(key) ? json.get(key).getAsLong() : 0L; }

    public void putBoolean(String key, boolean value) { json.addProperty(key, value); }

    public boolean getBoolean(String key) { return json.has(key) && json.get(key).getAsBoolean(); }

    /**
     * Stores the UUID as a string, and hasUUID checks only that the key exists; Minecraft stores
     * four ints and checks for that array.
     */
    public void putUUID(String key, UUID value) { json.addProperty(key, value.toString()); }

    public boolean hasUUID(String key) { return json.has(key); }

    public UUID getUUID(String key) { return UUID.fromString(json.get(key).getAsString()); }

    @Override
    public String toString() {
        return json.toString();
    }
}
