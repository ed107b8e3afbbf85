// Stand-in for Minecraft's SavedData: world data that is written to the world folder when it is dirty.
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;

public abstract class SavedData {

    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** How to create the data new and how to load it from its saved tag. */
    public record Factory<T extends SavedData>(
            Supplier<T> constructor,
            BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
            DataFixTypes type) {
    }
}
