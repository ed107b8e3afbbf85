// Stand-in for Minecraft's ServerLevel: a level on the server that keeps its entities by UUID, fires
// Fabric's entity load and unload events as they enter and leave, and steps them each tick.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {

    private final MinecraftServer server;
    private final ResourceLocation dimension;
    private final BlockPos spawnPos;
    private final DimensionDataStorage dataStorage;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceLocation dimension, BlockPos spawnPos, Path dataDir) {
        this.server = server;
        this.dimension = dimension;
        this.spawnPos = spawnPos;
        this.dataStorage = new DimensionDataStorage(dataDir, server.registryAccess());
    }

    public MinecraftServer getServer() { return server; }

    public ResourceLocation dimension() { return dimension; }

    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    @Override
    public RandomSource getRandom() { return server.getRandom(); }

    public long getGameTime() { return server.getGameTime(); }

    public BlockPos getSharedSpawnPos() { return spawnPos; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public Entity getEntity(UUID uuid) {
        return uuid == null ? null : entities.get(uuid);
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public List<ServerPlayer> players() {
        return getEntitiesOfClass(ServerPlayer.class, null);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    /** The entities of the class whose bounding box meets the area (all of them for a null area). */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && (area == null || entity.getBoundingBox().intersects(area))
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** Adds an entity made for this level; one whose UUID is already here is refused, as in the game. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.level() != this || !entity.isAlive() || entities.putIfAbsent(entity.getUUID(), entity) != null) {
            return false;
        }
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /** Called by an entity whose removal reason was just set. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUUID(), entity)) {
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        }
    }

    public void tickEntities() {
        for (Entity entity : getAllEntities()) {
            if (entity.isAlive()) entity.tick();
        }
    }
}
