package com.jalvanex.mcacobblemon.event;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.jalvanex.mcacobblemon.MCACobblemonCommon;
import com.jalvanex.mcacobblemon.config.ModConfig;
import com.jalvanex.mcacobblemon.logic.CobblemonTickLogic;
import com.jalvanex.mcacobblemon.trainer.TrainerBattleHelper;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Registers NeoForge game bus event listeners for the MCA x Cobblemon
 * compatibility layer.
 *
 * <p>Handles the following game bus events:</p>
 * <ul>
 *   <li>{@link EntityJoinLevelEvent} — routes VillagerEntityMCA to
 *       {@link CobblemonTickLogic#onEntityJoinStatic}; cancels orphan NPC
 *       trainer proxies.</li>
 *   <li>{@link EntityLeaveLevelEvent} — routes VillagerEntityMCA removals to
 *       {@link CobblemonTickLogic#onEntityLeaveStatic}.</li>
 *   <li>{@link LevelEvent.Save} — syncs villager data via
 *       {@link CobblemonTickLogic#syncAllVillagersOnSave}.</li>
 *   <li>{@link ServerTickEvent.Post} — calls
 *       {@link CobblemonTickLogic#processLevelStatic} on every ServerLevel every
 *       20 ticks.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "mca_cobblemon")
public final class ModEventHandlers {

    private ModEventHandlers() {}

    // ── EntityJoinLevelEvent ───────────────────────────────────────────────

    /**
     * Server-side only. Cancels orphan proxy NPCs and routes
     * {@link VillagerEntityMCA} instances to
     * {@link CobblemonTickLogic#onEntityJoinStatic}.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Join events also fire on the client, but all the work below is for the server only.
        if (event.getLevel().isClientSide()) return;

        // A proxy NPC is invisible, has no AI and a render scale of zero; one that
        // joins while no proxy is being spawned is an orphan and is dropped.
        if (event.getEntity() instanceof NPCEntity npc) {
            // Proxies spawned while spawningProxyNow is set are kept. Only an NPC matching all
            // three proxy traits with the flag clear is cancelled.
            if (!TrainerBattleHelper.spawningProxyNow
                    && npc.isInvisible()
                    && (npc instanceof Mob mob && mob.isNoAi())
                    && npc.getRenderScale() == 0.0f) {
                event.setCanceled(true);
                MCACobblemonCommon.LOGGER.info("[MCA x Cobblemon] Cancelled orphan proxy NPC {} on join.", npc.getUUID());
            }
            // Every NPC returns here, whether cancelled or not, so none reaches the villager
            // routing below.
            return;
        }

        if (event.getEntity() instanceof VillagerEntityMCA villager) {
            if (event.getLevel() instanceof ServerLevel serverLevel) {
                CobblemonTickLogic.onEntityJoinStatic(villager, serverLevel);
            }
        }
    }

    // ── EntityLeaveLevelEvent ─────────────────────────────────────────────

    /**
     * Routes VillagerEntityMCA removals to
     * {@link CobblemonTickLogic#onEntityLeaveStatic}, ignoring chunk unloads.
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof VillagerEntityMCA villager) {
            Entity.RemovalReason reason = villager.getRemovalReason();
            // A null reason means the villager has not actually been removed yet, so there is
            // nothing to route.
            if (reason == null) return; // not yet removed
            // Chunk or player unloads keep the villager saved in the world. Leave logic runs only
            // for other removal reasons.
            if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                    || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER) {
                return; // chunk-unload-only path
            }
            if (event.getLevel() instanceof ServerLevel serverLevel) {
                CobblemonTickLogic.onEntityLeaveStatic(villager, serverLevel);
            }
        }
    }

    // ── LevelEvent.Save ─────────────────────────────────────────────────────

    /**
     * Fires when the server saves the level.
     * Syncs all villagers through {@link CobblemonTickLogic#syncAllVillagersOnSave}.
     */
    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        // A sync failure is logged instead of propagating into the level save.
        try {
            CobblemonTickLogic.syncAllVillagersOnSave(serverLevel);
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error("[MCA x Cobblemon] Exception during level save sync", e);
        }
    }

    // ── ServerTickEvent.Post (tick loop) ────────────────────────────────────────

    /**
     * Drives the tick loop on every ServerTickEvent.Post.
     * On every 20th tick, runs {@code processLevelStatic} for all ServerLevels.
     */
    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        if (!ModConfig.get().enabled) return;
        // Runs once every 20 server ticks, which is once per second at the standard 20 ticks per
        // second.
        if (event.getServer().getTickCount() % CobblemonTickLogic.PROCESS_INTERVAL != 0) return;
        // Logs only on tick 20, so the message shows once the handler is working.
        if (event.getServer().getTickCount() == CobblemonTickLogic.PROCESS_INTERVAL) {
            MCACobblemonCommon.LOGGER.info("[MCA x Cobblemon] ServerTickEvent handler active.");
        }
        // One throwing level ends this pass for the remaining levels. All levels are retried 20
        // ticks later.
        try {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                CobblemonTickLogic.processLevelStatic(level);
            }
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error("[MCA x Cobblemon] Uncaught exception in tick handler", e);
        }
    }
}
