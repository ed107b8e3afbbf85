package com.jalvanex.mcacobblemon.api;

import com.jalvanex.mcacobblemon.data.VillagerPokemonData;

import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.conczin.mca.entity.VillagerEntityMCA;

/**
 * Storage and config hooks that the platform layer sets when the mod initialises and the common
 * logic reads.
 */
public final class DataRegistry {

    /** Gives a villager's data. */
    @FunctionalInterface
    public interface DataGetter {
        VillagerPokemonData get(VillagerEntityMCA villager);
    }

    public static DataGetter GET_DATA;

    public static BiConsumer<VillagerEntityMCA, VillagerPokemonData> SET_DATA;

    /** The folder that holds the config file. */
    public static Supplier<Path> CONFIG_DIR;

    /** Run after a villager's data changed, so that it gets saved. */
    public static Runnable ON_DATA_MUTATED;

    private DataRegistry() {}
}
