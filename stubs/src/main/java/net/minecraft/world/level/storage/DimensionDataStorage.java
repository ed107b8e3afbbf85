// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, one file a key in its data folder.
package net.minecraft.world.level.storage;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {

    private final Path dataDir;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataDir, HolderLookup.Provider registries) {
        this.dataDir = dataDir;
        this.registries = registries;
    }

    /** The data under the key: already in use, else loaded from its file, else new. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String key) {
        SavedData data = cache.get(key);
        if (data == null) {
            // Keeps each key's data as JSON text in a file named exactly by the key, unlike
            // Minecraft, which stores gzip-compressed NBT in the key's .dat file.
            Path file = dataDir.resolve(key);
            try {
                data = Files.exists(file)
                        ? factory.deserializer().apply(new CompoundTag(JsonParser.parseString(Files.readString(file)).getAsJsonObject()), registries)
                        : factory.constructor().get();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            cache.put(key, data);
        }
        return (T) data;
    }

    public void save() {
        cache.forEach((key, data) -> {
            if (!data.isDirty()) return;
            try {
                Files.createDirectories(dataDir);
                Files.writeString(dataDir.resolve(key), data.save(new CompoundTag(), registries).toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }
}
