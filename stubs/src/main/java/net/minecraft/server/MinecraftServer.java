// Stand-in for Minecraft's dedicated server: two levels, a task queue, the tick loop, saved data in the
// world folder, and the Fabric lifecycle, tick, world and command events at the points where the game
// fires them.
package net.minecraft.server;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class MinecraftServer {

    /**
     * Only an overworld and a nether are made here, keyed by ResourceLocation; the game also has
     * the end and keys its levels by ResourceKey.
     */
    public static final ResourceLocation OVERWORLD = ResourceLocation.fromNamespaceAndPath("minecraft", "overworld");
    public static final ResourceLocation NETHER = ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether");

    private final Path worldDir;
    private final RandomSource random;
    private final RegistryAccess registryAccess = new RegistryAccess() {};
    private final CommandDispatcher<CommandSourceStack> commandDispatcher = new CommandDispatcher<>();
    private final Map<ResourceLocation, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private long gameTime;

    public MinecraftServer(Path worldDir, RandomSource random) {
        this.worldDir = worldDir;
        this.random = random;
    }

    public void start() {
        CommandRegistrationCallback.EVENT.invoker().register(commandDispatcher, registryAccess, Commands.CommandSelection.DEDICATED);
        Path levelDat = worldDir.resolve("level.dat");
        try {
            if (Files.exists(levelDat)) {
                // level.dat is read as JSON text with Time at its top, unlike the game's gzipped
                // NBT file that keeps the clock inside its Data tag.
                gameTime = new CompoundTag(JsonParser.parseString(Files.readString(levelDat)).getAsJsonObject()).getLong("Time");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        levels.put(OVERWORLD, new ServerLevel(this, OVERWORLD, new BlockPos(0, 64, 0), worldDir.resolve("data")));
        levels.put(NETHER, new ServerLevel(this, NETHER, new BlockPos(0, 64, 0), worldDir.resolve("DIM-1").resolve("data")));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** One tick: the queued tasks, each level's entities, the end-of-tick event, then the clock. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ServerLevel level : levels.values()) level.tickEntities();
        // Only the end-of-tick event fires here; Fabric's START_SERVER_TICK is never fired.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        gameTime++;
    }

    /** Queues a task for the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public ServerLevel overworld() { return levels.get(OVERWORLD); }

    public ServerLevel getLevel(ResourceLocation dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public RegistryAccess registryAccess() { return registryAccess; }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() { return commandDispatcher; }

    /** Writes each level's changed saved data and the world clock. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        CompoundTag levelData = new CompoundTag();
        levelData.putLong("Time", gameTime);
        try {
            Files.createDirectories(worldDir);
            Files.writeString(worldDir.resolve("level.dat"), levelData.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Unloads each level with its entities, as their chunks unload, then saves and stops. */
    public void stop() {
        for (ServerLevel level : levels.values()) {
            ServerWorldEvents.UNLOAD.invoker().onWorldUnload(this, level);
            for (Entity entity : level.getAllEntities()) entity.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        }
        saveAll();
        // SERVER_STARTING and SERVER_STOPPING never fire here, unlike on a Fabric server.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
