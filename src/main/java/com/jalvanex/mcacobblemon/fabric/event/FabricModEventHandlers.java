package com.jalvanex.mcacobblemon.fabric.event;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.jalvanex.mcacobblemon.MCACobblemonCommon;
import com.jalvanex.mcacobblemon.config.ModConfig;
import com.jalvanex.mcacobblemon.fabric.FabricVillagerDataStore;
import com.jalvanex.mcacobblemon.logic.CobblemonTickLogic;
import com.jalvanex.mcacobblemon.trainer.TrainerBattleHelper;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.MinecraftServer;

/**
 * Wires MCA×Cobblemon event logic to the Fabric event bus.
 *
 * The server tick handler returns immediately if config.enabled == false.
 * The logic lives in CobblemonTickLogic — these are just thin
 * wiring layers that fire that logic on different events.
 */
public final class FabricModEventHandlers {

    private FabricModEventHandlers() { /* utility class */ }

    /**
     * Counts only ticks where the mod is enabled. It is reset on server stop so each session
     * starts from zero again.
     */
    private static int tickCount = 0;

    // ------------------------------------------------------------------ //
    // Registration
    // ------------------------------------------------------------------ //

    /**
     * Register all event hooks. Call once during mod init.
     */
    public static void register() {
        registerEntityJoin();
        registerEntityLeave();
        registerServerTick();
        registerLevelSave();
        registerServerLifecycle();
    }

    // ------------------------------------------------------------------ //
    // Entity join
    // ------------------------------------------------------------------ //

    private static void registerEntityJoin() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Client-side worlds are ignored.
            if (!(level instanceof ServerLevel serverLevel))
                return;

            // An NPC matching all three checks below (the noAi flag, isInvisible and a render
            // scale of exactly 0) is treated as a leftover proxy. While spawningProxyNow is set,
            // the check is skipped so that a proxy being spawned at that moment is not removed.
            if (entity instanceof NPCEntity npc) {
                // Cleanup orphan proxy NPCs
                if (!TrainerBattleHelper.spawningProxyNow) {
                    if (npc.isInvisible() && npc.isNoAi() && npc.getRenderScale() == 0.0f) {
                        // Removal is deferred to a server task outside the load callback. By then
                        // the NPC may already be gone, hence the alive check.
                        serverLevel.getServer().execute(() -> {
                            if (npc.isAlive()) {
                                npc.discard();
                                MCACobblemonCommon.LOGGER.info(
                                        "[MCA×Cobblemon] Discarded orphan proxy NPC {} on join (Fabric).",
                                        npc.getUUID());
                            }
                        });
                    }
                }
            } else if (entity instanceof VillagerEntityMCA villager) {
                CobblemonTickLogic.onEntityJoinStatic(villager, serverLevel);
            }
        });
    }

    // ------------------------------------------------------------------ //
    // Entity leave (unload)
    // ------------------------------------------------------------------ //

    private static void registerEntityLeave() {
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            if (!(level instanceof ServerLevel serverLevel))
                return;

            if (entity instanceof VillagerEntityMCA villager) {
                Entity.RemovalReason reason = villager.getRemovalReason();
                // With no removal reason there is nothing to clean up.
                if (reason == null)
                    return;

                // Skip plain unloads; only handle actual removals.
                if (reason != Entity.RemovalReason.UNLOADED_TO_CHUNK && reason != Entity.RemovalReason.UNLOADED_WITH_PLAYER) {
                    CobblemonTickLogic.onEntityLeaveStatic(villager, serverLevel);
                }
            }
        });
    }

    // ------------------------------------------------------------------ //
    // Server tick — drives CobblemonTickLogic
    // ------------------------------------------------------------------ //

    private static void registerServerTick() {
        ServerTickEvents.END_SERVER_TICK.register((MinecraftServer server) -> {
            if (!ModConfig.get().enabled)
                return;

            // Because disabled ticks are not counted, turning the mod off pauses the 20-tick
            // cadence instead of shifting it.
            tickCount++;

            // Run the logic once every 20 ticks.
            if (tickCount % CobblemonTickLogic.PROCESS_INTERVAL != 0)
                return;

            // This is true only on the first logic run of a session, so the message is logged
            // once.
            if (tickCount == CobblemonTickLogic.PROCESS_INTERVAL) {
                MCACobblemonCommon.LOGGER.info(
                        "[MCA×Cobblemon] ServerTickEvent handler active (Fabric).");
            }

            // ── Main game logic wrapped in try-catch to prevent crashes ────────────
            try {
                // Process tick for each level
                for (ServerLevel level : server.getAllLevels()) {
                    // The try wraps the whole loop, so one failing level skips the remaining
                    // levels for this run. markDirty still runs afterwards, so the store is
                    // flagged every 20 ticks even after an exception.
                    CobblemonTickLogic.processLevelStatic(level);
                }
            } catch (Exception e) {
                // Catch all exceptions to prevent a server crash
                MCACobblemonCommon.LOGGER.error("[MCA×Cobblemon] Uncaught exception in tick handler (Fabric)", e);
            }
            
            // Mark the stored data dirty so it gets saved
            FabricVillagerDataStore.markDirty();
        });
    }

    // ------------------------------------------------------------------ //
    // World unload — syncs villagers via CobblemonTickLogic
    // ------------------------------------------------------------------ //

    private static void registerLevelSave() {
        // Sync all villagers when a world unloads
        ServerWorldEvents.UNLOAD.register((server, world) -> {
            try {
                // Errors are logged so that a failing sync does not interrupt the world unload.
                CobblemonTickLogic.syncAllVillagersOnSave(world);
            } catch (Exception e) {
                MCACobblemonCommon.LOGGER.error("[MCA×Cobblemon] Exception during level save sync (Fabric)", e);
            }
        });
    }

    // ------------------------------------------------------------------ //
    // Server lifecycle — FabricVillagerDataStore init + cleanup
    // ------------------------------------------------------------------ //

    private static void registerServerLifecycle() {
        // The store exists only from SERVER_STARTED onward. Villagers handled earlier get the
        // transient default from getOrCreate.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Initialise FabricVillagerDataStore handle
            FabricVillagerDataStore.get(server);
            MCACobblemonCommon.LOGGER.info("[MCA×Cobblemon] FabricVillagerDataStore initialised.");
        });

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // After this, the helpers return defaults instead of writing into the store of a
            // stopped server.
            FabricVillagerDataStore.clearInstance();
            // Resetting the counter makes the next session run its first logic at tick 20 and log
            // the activation message again.
            tickCount = 0;
            MCACobblemonCommon.LOGGER.info("[MCA×Cobblemon] FabricVillagerDataStore cleared on server stop.");
        });
    }
}
