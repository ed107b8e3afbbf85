/*
 * Keeps one VillagerPokemonData per villager UUID in the overworld's saved data. It writes them
 * under an "entries" compound with one codec-encoded tag per UUID string. The static INSTANCE is
 * set by get(server) and cleared by clearInstance, and the static accessors all work through it.
 * Outside that window they fall back: isVillagerUUID returns false, getOrCreate returns an
 * unstored default, and set and markDirty do nothing. A change made to an object from getOrCreate
 * is written only after something marks the store dirty.
 */
package com.jalvanex.mcacobblemon.fabric;

import com.jalvanex.mcacobblemon.MCACobblemonCommon;
import com.jalvanex.mcacobblemon.data.VillagerPokemonData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;

/**
 * Persists VillagerPokemonData per villager UUID as structured NBT.
 * One entry per villager: the villager's MCA UUID → their VillagerPokemonData.
 *
 * Usage:
 *   FabricVillagerDataStore.get(server); // once the server has started
 *   VillagerPokemonData data = FabricVillagerDataStore.getOrCreate(villagerUUID);
 *   FabricVillagerDataStore.set(villagerUUID, data); // if you modified it
 */
public class FabricVillagerDataStore extends SavedData {

    /**
     * Name under which the overworld's data storage keeps this object, so it must stay stable for
     * existing worlds to load their entries.
     */
    private static final String DATA_KEY = "mca_cobblemon_villager_data";
    /**
     * Holds the live objects that getOrCreate returns, so a caller's in-place edits change this
     * map directly.
     */
    private final Map<UUID, VillagerPokemonData> dataMap = new HashMap<>();
    
    // Static instance holder - only valid during server session
    private static FabricVillagerDataStore INSTANCE = null;

    public static FabricVillagerDataStore get(MinecraftServer server) {
        // Loads the stored tag through load, or builds an empty store when none exists, and
        // replaces INSTANCE on every call. The null argument means no data-fixer type is applied.
        INSTANCE = server.overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(FabricVillagerDataStore::new, FabricVillagerDataStore::load, null),
            DATA_KEY
        );
        return INSTANCE;
    }
    
    /**
     * Clear instance when server stops
     */
    public static void clearInstance() {
        INSTANCE = null;
    }

    public static void markDirty() {
        if (INSTANCE != null) {
            INSTANCE.setDirty();
        }
    }

    // ------------------------------------------------------------------ //
    // Public API
    // ------------------------------------------------------------------ //

    /**
     * Check if a UUID belongs to a villager that has been rolled as a Cobblemon trainer.
     */
    public static boolean isVillagerUUID(UUID villagerUUID) {
        // Only villagers with a stored entry whose trainer roll is set count here. An entry
        // created by getOrCreate but never rolled returns false.
        if (INSTANCE == null) return false;
        VillagerPokemonData data = INSTANCE.dataMap.get(villagerUUID);
        return data != null && data.isTrainerRolled();
    }

    public static VillagerPokemonData getOrCreate(UUID villagerUUID) {
        if (INSTANCE == null) {
            // Server not running or called too early — return a transient default.
            MCACobblemonCommon.LOGGER.warn(
                "[MCA×Cobblemon] FabricVillagerDataStore.getOrCreate called before server start — returning transient default for {}",
                villagerUUID
            );
            // Callers may edit this object, but it is not in dataMap, so those edits are lost.
            return new VillagerPokemonData();
        }
        // Creates and keeps an empty entry on first lookup, so even a read-only query adds a map
        // entry that save will write.
        return INSTANCE.dataMap.computeIfAbsent(villagerUUID, uuid -> new VillagerPokemonData());
    }

    public static void set(UUID villagerUUID, VillagerPokemonData data) {
        if (INSTANCE == null) return;
        // Replaces any earlier object for the UUID, and marks the store dirty so the next world
        // save writes it.
        INSTANCE.dataMap.put(villagerUUID, data);
        INSTANCE.setDirty();
    }

    // ------------------------------------------------------------------ //
    // SavedData serialisation
    // ------------------------------------------------------------------ //

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag entries = new CompoundTag();
        dataMap.forEach((uuid, villagerData) -> {
            // An entry whose encoding fails gives an empty result and is left out of the tag
            // without any log line.
            VillagerPokemonData.CODEC.encodeStart(NbtOps.INSTANCE, villagerData)
                .result()
                .ifPresent(encoded -> entries.put(uuid.toString(), encoded));
        });
        tag.put("entries", entries);
        return tag;
    }

    public static FabricVillagerDataStore load(CompoundTag tag, HolderLookup.Provider registries) {
        FabricVillagerDataStore store = new FabricVillagerDataStore();
        // For a tag with no "entries" key, getCompound gives an empty compound, so the store
        // starts empty.
        CompoundTag entries = tag.getCompound("entries");
        for (String key : entries.getAllKeys()) {
            try {
                // UUID.fromString throws on a key that is not a UUID, and the catch below skips
                // just that key. A value that fails codec parsing is dropped silently instead.
                UUID uuid = UUID.fromString(key);
                VillagerPokemonData.CODEC.parse(NbtOps.INSTANCE, entries.get(key))
                    .result()
                    .ifPresent(data -> store.dataMap.put(uuid, data));
            } catch (Exception e) {
                MCACobblemonCommon.LOGGER.warn("[MCA×Cobblemon] Skipping corrupted villager data entry '{}': {}", key, e.getMessage());
            }
        }
        // The count includes only the entries that parsed, so it can be lower than the number of
        // keys on disk.
        MCACobblemonCommon.LOGGER.info("[MCA×Cobblemon] Loaded {} villager data entries from disk.", store.dataMap.size());
        return store;
    }
}
