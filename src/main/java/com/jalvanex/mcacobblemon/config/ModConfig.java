package com.jalvanex.mcacobblemon.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.jalvanex.mcacobblemon.MCACobblemonCommon;
import com.jalvanex.mcacobblemon.api.DataRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The mod's settings, read once from mca_cobblemon.json in the config folder. A missing file is
 * written with the defaults, and a key missing from the file keeps its default.
 */
public final class ModConfig {

    private static final String FILE_NAME = "mca_cobblemon.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static ModConfig instance;

    /** When false, the server tick does no villager work. */
    public boolean enabled = true;
    /** Percent chance that a villager rolls as a trainer. */
    public int trainerChance = 25;
    /** How far a villager looks for wild Pokémon, and how far from players villagers are processed. */
    public int scanRadiusBlocks = 64;
    /** How close a villager must be to its target to catch it. */
    public double catchDistanceBlocks = 3.0;
    /** A Cobblemon party holds six. */
    public int maxPartySize = 6;
    /** Wild Pokémon above this level are not targeted. */
    public int maxTargetLevel = 100;
    /** The distance from spawn at which trainer levels stop rising. */
    public int levelScalingDistanceBlocks = 2000;
    public boolean sendOutEnabled = true;
    /** Percent chance, each pass, that a villager sends out a companion. */
    public int sendOutChance = 10;
    public int sendOutDurationTicks = 1200;
    public int sendOutCooldownTicks = 600;

    public static synchronized ModConfig get() {
        if (instance == null) {
            instance = load(DataRegistry.CONFIG_DIR.get().resolve(FILE_NAME));
        }
        return instance;
    }

    private static ModConfig load(Path file) {
        try {
            if (Files.exists(file)) {
                ModConfig config = GSON.fromJson(Files.readString(file), ModConfig.class);
                if (config != null) return config;
            }
            ModConfig defaults = new ModConfig();
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(defaults));
            return defaults;
        } catch (IOException | JsonParseException e) {
            MCACobblemonCommon.LOGGER.error("[MCA×Cobblemon] Could not read config {}; using the defaults.", file, e);
            return new ModConfig();
        }
    }
}
