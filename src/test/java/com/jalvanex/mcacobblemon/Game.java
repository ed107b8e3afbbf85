package com.jalvanex.mcacobblemon;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.jalvanex.mcacobblemon.api.DataRegistry;
import com.jalvanex.mcacobblemon.data.VillagerPokemonData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * The stand-in server with the mod, started as the program starts it: the loader reads
 * fabric.mod.json and calls onInitialize once a JVM (surefire forks one a test class), and each game
 * is a new world in the same game folder, driven by console lines.
 */
final class Game implements AutoCloseable {

    static final Path DIR = Path.of("target", "game-" + ProcessHandle.current().pid());

    private static final PrintStream CONSOLE = System.out;

    /** The server that started last, as a mod sees it. */
    private static MinecraftServer server;

    static {
        ServerLifecycleEvents.SERVER_STARTED.register(started -> server = started);
    }

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Main main;

    /** What the server printed as it started. */
    final List<String> started;

    Game() {
        delete(DIR.resolve("world"));
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        main = new Main(DIR);
        started = run();
    }

    /** Writes the config file before the first game of the test class. */
    static void config(String json) {
        try {
            Files.createDirectories(DIR.resolve("config"));
            Files.writeString(DIR.resolve("config").resolve("mca_cobblemon.json"), json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs console lines and gives the lines that the server printed meanwhile. */
    List<String> run(String... lines) {
        for (String line : lines) main.run(line);
        List<String> printed = out.toString(StandardCharsets.UTF_8).lines().toList();
        out.reset();
        return printed;
    }

    ServerLevel level() {
        return server.overworld();
    }

    /** The entity with this name (a Pokémon by its species) in the overworld, or null. */
    <T extends Entity> T find(Class<T> type, String name) {
        return level().getEntitiesOfClass(type, null, e -> e.getName().getString().equals(name)).stream().findFirst().orElse(null);
    }

    VillagerEntityMCA villager(String name) {
        return find(VillagerEntityMCA.class, name);
    }

    VillagerPokemonData data(String villager) {
        return DataRegistry.GET_DATA.get(villager(villager));
    }

    static Pokemon pokemon(String species, int level) {
        return PokemonSpecies.INSTANCE.getByName(species).create(level);
    }

    /** Gives the villager this party, as the mod keeps it: saved blobs and the live store. */
    void party(String villager, Pokemon... pokemon) {
        VillagerPokemonData data = data(villager);
        data.replaceParty(Stream.of(pokemon).map(p -> p.saveToNBT(level().registryAccess(), new CompoundTag())).toList());
        data.initStore(villager(villager), level().registryAccess());
    }

    /** The saved party of the villager, loaded back. */
    List<Pokemon> savedParty(String villager) {
        return data(villager).getParty().stream().map(tag -> new Pokemon().loadFromNBT(level().registryAccess(), tag)).toList();
    }

    @Override
    public void close() {
        main.run("stop");
        System.setOut(CONSOLE);
    }

    private static void delete(Path path) {
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
