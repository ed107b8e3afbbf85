// Stand-in for Minecraft's NBT Tag. The stand-in keeps its tags as JSON trees, the plain format in
// which it also writes them to disk.
package net.minecraft.nbt;

import com.google.gson.JsonElement;

public interface Tag {

    int TAG_COMPOUND = 10;

    /** The JSON tree that holds this tag's data. */
    JsonElement asJson();
}
