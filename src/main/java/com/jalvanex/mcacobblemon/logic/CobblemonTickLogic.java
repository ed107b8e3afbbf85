package com.jalvanex.mcacobblemon.logic;

import com.cobblemon.mod.common.CobblemonItems;
import com.cobblemon.mod.common.entity.pokemon.PokemonBehaviourFlag;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.jalvanex.mcacobblemon.MCACobblemonCommon;
import com.jalvanex.mcacobblemon.api.DataRegistry;
import com.jalvanex.mcacobblemon.config.ModConfig;
import com.jalvanex.mcacobblemon.data.VillagerPartyStore;
import com.jalvanex.mcacobblemon.data.VillagerPokemonData;
import com.jalvanex.mcacobblemon.trainer.TrainerBattleHelper;
import com.jalvanex.mcacobblemon.trainer.TrainerPartyGenerator;
import com.jalvanex.mcacobblemon.trainer.VillagerDialogueHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import kotlin.Unit;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only tick-processing and event-handling logic.
 * <p>
 * All methods operate on MCA's {@link VillagerEntityMCA} and Cobblemon's
 * {@link PokemonEntity}.
 * <p>
 * Weak map keys prevent the {@code LISTENER_REGISTERED} set from preventing GC'ing.
 * <p>
 * Key responsibilities:
 * <ul>
 *   <li>Per-tick villager processing: companion send-out, sleep-healing, battle watchdog,
 *       target scan, Poké Ball consumption, party full-check</li>
 *   <li>Poké Ball gift handling from inventory change (fires personality-driven thanks line)</li>
 *   <li>Rare Candy consumption with recall-before-levelup flow</li>
 *   <li>Party blob sync on world save via {@link #syncAllVillagersOnSave}</li>
 * </ul>
 */
public final class CobblemonTickLogic {

    // =========================================================================
    // Constants
    // =========================================================================

    /** Run villager AI processing every N server ticks. */
    public static final int PROCESS_INTERVAL = 20;

    /**
     * Speed for walking toward a catch target.
     */
    private static final float  WALK_SPEED           = 0.5F;
    /**
     * Speed at which the companion walks back toward the villager.
     */
    private static final float  FOLLOW_SPEED         = 0.6F;
    /**
     * Squared, so 16 means 4 blocks; compared against distanceToSqr.
     */
    private static final double FOLLOW_DISTANCE_SQ   = 4.0 * 4.0;
    /**
     * A plain block distance, squared where it is used (576).
     */
    private static final double TELEPORT_DISTANCE    = 24.0;

    /** Shorter cooldown (~20 s) applied when companion entity mysteriously disappeared. */
    private static final int SEND_OUT_SHORT_COOLDOWN_TICKS = 400;

    /**
     * Maximum ticks a proxy battle is allowed to run before being force-ended.
     * 72 000 ticks = 1 hour of real-world time. Prevents a permanently-frozen
     * villager if the battle never ends cleanly.
     */
    private static final int MAX_BATTLE_DURATION_TICKS = 72_000;

    /** Cobblemon's Poké Ball item tag. */
    private static final TagKey<Item> POKEBALL_TAG = TagKey.create(
            Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_balls")
    );

    // =========================================================================
    // State
    // =========================================================================

    /**
     * Tracks villagers that already have inventory listeners registered.
     * Weak-keyed: a villager removed from the world (death / despawn) is
     * automatically eligible for GC without removing it from this set first.
     * Prevents duplicate listener accumulation on repeated
     * {@link #onEntityJoinStatic} calls.
     */
    private static final Set<VillagerEntityMCA> LISTENER_REGISTERED =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Villagers that have already been healed during their current sleep session.
     * Cleared on wake so they are allowed to sleep + heal again next time.
     * Removed on world-leave to prevent unbounded growth.
     */
    private static final Set<UUID> HEALED_THIS_SLEEP =
            new HashSet<>();

    /**
     * Villager UUID → companion UUID pairs whose companion entity was not loaded
     * when the villager joined; resolved on later level ticks.
     */
    public static final Map<UUID, UUID> PENDING_RECONNECT = new HashMap<>();

    // =========================================================================
    // NBT-sync helper
    // =========================================================================

    /**
     * Sync the villager's authoritative live store Pokémon data to the companion entity.
     * Called on companion reconnect to ensure colors, stats, and shiny data match.
     */
    public static void syncStoreToCompanion(VillagerPokemonData data, PokemonEntity companion, ServerLevel level) {
        try {
            VillagerPartyStore liveStore = data.getLiveStore();
            int slotIndex = data.getSentOutSlotIndex();
            // A negative slot index means no slot is recorded, and nothing is copied.
            if (liveStore != null && slotIndex >= 0) {
                Pokemon storePokemon = liveStore.get(slotIndex);
                if (storePokemon != null) {
                    // The store's Pokémon is copied by a save/load through NBT into the
                    // companion's existing Pokemon object, rather than replacing that object.
                    companion.getPokemon().loadFromNBT(level.registryAccess(), storePokemon.saveToNBT(level.registryAccess(), new CompoundTag()));
                    // Point the companion's owner at the villager's party store.
                    companion.setOwnerUUID(liveStore.getUuid());
                }
            }
        } catch (Exception e) {
            // Failures are logged at debug level only; callers carry on.
            MCACobblemonCommon.LOGGER.debug("[MCA×Cobblemon] Failed to sync store Pokemon to companion: {}", e.getMessage());
        }
    }

    // =========================================================================
    // Load-time event handlers
    // =========================================================================

    /**
     * Handle a villager loading (world join).
     * <p>
     * Order of operations:
     * <ol>
     *   <li>Clear a stale noAi flag and any orphaned proxy NPC</li>
     *   <li>Register the inventory listeners on the villager inventory</li>
     *   <li>Lazy-roll trainer status (once per entity lifetime)</li>
     *   <li>Deserialise party blobs → live PartyStore</li>
     *   <li>Reconnect to the sent-out companion entity, or defer the reconnect</li>
     * </ol>
     * Wrapped in a top-level try-catch so a bad NBT blob never prevents the entity
     * from loading.
     */
    public static void onEntityJoinStatic(VillagerEntityMCA villager, ServerLevel serverLevel) {
        try {
            VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);

            // ── Clear stale noAi flag ───────────────────────────────────────
            // A villager unloaded while AI-frozen (e.g. during an interrupted battle)
            // would otherwise stay frozen after reloading.
            if (villager.isNoAi()) {
                villager.setNoAi(false);
                MCACobblemonCommon.LOGGER.debug(
                        "[MCA×Cobblemon] Cleared stale noAi flag on villager {} (interrupted battle?)",
                        villager.getUUID());
            }

            // ── Clean up orphaned proxy NPC entity ──────────────────────────
            // A stored proxy NPC UUID at join time belongs to a battle that never
            // finished cleanly; its entity may still be alive somewhere.
            data.getProxyNpcUUID().ifPresent(npcUUID -> {
                // The stored UUID is cleared at once. The entity lookup only runs later, as a task
                // on the server thread.
                data.clearProxyNpc();
                // Defer the entity lookup + discard: the proxy NPC entity may not be
                // loaded yet during the join.
                serverLevel.getServer().execute(() -> {
                    // All levels are searched, not only the villager's. The return ends the task
                    // after the first live match is discarded.
                    for (ServerLevel l : serverLevel.getServer().getAllLevels()) {
                        Entity staleNpc = l.getEntity(npcUUID);
                        if (staleNpc != null && staleNpc.isAlive()) {
                            staleNpc.discard();
                            MCACobblemonCommon.LOGGER.info(
                                    "[MCA×Cobblemon] Discarded stale proxy NPC {} for villager {} (entity join cleanup).",
                                    npcUUID, villager.getUUID());
                            return;
                        }
                    }
                });
            });

            // ── Ensure inventory listeners are registered ─────────────────
            registerInventoryListenersStatic(villager);

            // ── Lazy trainer roll (once per entity lifetime) ──────────────
            if (!data.isTrainerRolled()) {
                int chance = ModConfig.get().trainerChance;
                // nextInt(100) gives 0..99. A trainerChance of 0 never rolls a trainer, 100 or
                // more always does, and 25 gives one in four.
                boolean isTrainer = villager.getRandom().nextInt(100) < chance;
                data.setTrainer(isTrainer);
                if (isTrainer) {
                    int trainerLevel = rollTrainerLevel(villager, serverLevel);
                    data.setTrainerLevel(trainerLevel);

                    List<CompoundTag> party = TrainerPartyGenerator.generateParty(
                            trainerLevel,
                            villager.getRandom(),
                            serverLevel.registryAccess(),
                            villager.getUUID(),
                            villager.getName().getString());
                    
                    // A trainer with an empty generated party is not kept; the villager stays a
                    // civilian with no party added.
                    if (party.isEmpty()) {
                        MCACobblemonCommon.LOGGER.warn(
                                "[MCA×Cobblemon] Trainer roll for villager {} produced an empty party — demoting to civilian.",
                                villager.getUUID());
                        data.setTrainer(false);
                    } else {
                        for (CompoundTag nbt : party) {
                            data.addPokemon(nbt);
                        }
                        MCACobblemonCommon.LOGGER.info(
                                "[MCA×Cobblemon] Villager {} is a Trainer (Lv.{}) with {} Pokémon (chance={}%)",
                                villager.getUUID(), trainerLevel, party.size(), chance);
                    }
                } else {
                    MCACobblemonCommon.LOGGER.debug(
                            "[MCA×Cobblemon] Villager {} trainer roll: civilian (chance={}%)",
                            villager.getUUID(), chance);
                }
            }

            // ── Deserialisation of party blobs ────────────────────────────
            data.initStore(villager, serverLevel.registryAccess());

            // ── Reconnect to sent-out companion entity ────────────────────
            Optional<UUID> sentOutUUID = data.getSentOutEntityUUID();
            // The reconnect follows initStore, which follows the trainer roll. A new trainer's
            // generated blobs are therefore in the store that initStore builds, and
            // syncStoreToCompanion reads that store.
            if (sentOutUUID.isPresent()) {
                Entity companion = serverLevel.getEntity(sentOutUUID.get());
                if (companion != null && companion.isAlive()) {
                    // sentOutSince restarts at reload, so the send-out duration counts from now.
                    data.setSentOutSince(serverLevel.getGameTime());
                    if (companion instanceof PokemonEntity pokemonCompanion) {
                        // Ownership is set to the villager here. syncStoreToCompanion runs last
                        // and, when it finds the slot, points the owner at the live store's UUID
                        // instead.
                        pokemonCompanion.setOwnerUUID(villager.getUUID());
                        pokemonCompanion.getPokemon().setOriginalTrainer(villager.getUUID());
                        pokemonCompanion.getPokemon().setOriginalTrainerName(villager.getName().getString());
                        pokemonCompanion.getEntityData().set(PokemonEntity.getUNBATTLEABLE(), true);
                        syncStoreToCompanion(data, pokemonCompanion, serverLevel);
                    }
                    MCACobblemonCommon.LOGGER.debug(
                            "[MCA×Cobblemon] Villager {} reconnected to companion {} on join.",
                            villager.getUUID(), sentOutUUID.get());
                } else {
                    // Defer — the companion entity may not be loaded yet at this point.
                    PENDING_RECONNECT.put(villager.getUUID(), sentOutUUID.get());
                    MCACobblemonCommon.LOGGER.debug(
                            "[MCA×Cobblemon] Villager {} registered pending reconnect for companion {}.",
                            villager.getUUID(), sentOutUUID.get());
                }
            }

        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error(
                    "[MCA×Cobblemon] Exception during entity join for villager {}",
                    villager.getUUID(), e);
        }
    }

    /**
     * Handle a villager leaving the level: forget its sleep-heal state and
     * discard its sent-out companion entity (if loaded).
     */
    public static void onEntityLeaveStatic(VillagerEntityMCA villager, ServerLevel level) {
        // Done first and outside the try, so the sleep mark is dropped even if the data lookup
        // fails.
        HEALED_THIS_SLEEP.remove(villager.getUUID());
        try {
            VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);

            // Discard the phantom companion entity (if loaded).
            data.getSentOutEntityUUID().ifPresent(uuid -> {
                Entity companion = level.getEntity(uuid);
                if (companion != null && companion.isAlive()) {
                    companion.discard();
                    MCACobblemonCommon.LOGGER.debug(
                            "[MCA×Cobblemon] Discarded phantom companion {} because villager {} was permanently removed.",
                            uuid, villager.getUUID());
                }
                // Sent-out state is cleared whenever a UUID was stored, whether or not the entity
                // was found in this level.
                data.clearSentOut();
            });
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error(
                    "[MCA×Cobblemon] Exception cleaning up companion for removed villager {}",
                    villager.getUUID(), e);
        }
    }

    /**
     * Registers the {@link RareCandyInventoryListener} and {@link PokeBallInventoryListener}
     * on a villager's inventory, once per villager.
     * Uses a {@link WeakHashMap} so villagers removed from the world are GC-eligible without
     * needing an explicit unregister.
     */
    public static void registerInventoryListenersStatic(VillagerEntityMCA villager) {
        // Set.add returns false for a villager object already seen, so each object gets one pair
        // of listeners. A villager reloaded as a new entity object registers again.
        if (LISTENER_REGISTERED.add(villager)) {
            villager.getInventory().addListener(new RareCandyInventoryListener(villager));
            villager.getInventory().addListener(new PokeBallInventoryListener(villager));
        }
    }

    /**
     * Sync all active villagers' live store data into their party blobs.
     * Called on world save.
     */
    public static void syncAllVillagersOnSave(ServerLevel level) {
        // Same scan radius as processLevelStatic so all processed villagers get synced.
        int queryRadius = ModConfig.get().scanRadiusBlocks + 32;
        Set<VillagerEntityMCA> visited = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            AABB area = player.getBoundingBox().inflate(queryRadius);
            for (VillagerEntityMCA villager : level.getEntitiesOfClass(VillagerEntityMCA.class, area)) {
                // A villager near several players is synced once.
                if (!visited.add(villager)) continue;
                try {
                    VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);
                    // Villagers without a live store keep their blobs unchanged.
                    if (data.getLiveStore() != null) {
                        data.syncStoreToBlobs(level.registryAccess());
                    }
                } catch (Exception e) {
                    MCACobblemonCommon.LOGGER.error(
                            "[MCA×Cobblemon] Failed to sync party blobs for villager {} on save",
                            villager.getUUID(), e);
                }
            }
        }
    }

    // =========================================================================
    // Per-level tick processing (called every PROCESS_INTERVAL ticks)
    // =========================================================================

    /**
     * Entry point: resolve pending companion reconnects, then scan all villagers
     * in {@code level} near players and dispatch to {@link #processVillager}.
     */
    public static void processLevelStatic(ServerLevel level) {
        // ── Resolve pending reconnects ─────────────────────────────────────
        // If a companion was marked for reconnect but couldn't be found at join time,
        // re-try now.
        if (!PENDING_RECONNECT.isEmpty()) {
            // An entry is removed only on a successful reconnect. Entries whose villager or
            // companion is in another level, or not loaded, stay for later passes.
            PENDING_RECONNECT.entrySet().removeIf(entry -> {
                Entity ve = level.getEntity(entry.getKey());
                Entity ce = level.getEntity(entry.getValue());
                if (ve instanceof VillagerEntityMCA villager) {
                    if (ce instanceof PokemonEntity companion && companion.isAlive()) {
                        VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);
                        // The sent-out UUID and start time are rewritten, restarting the send-out
                        // duration from this tick.
                        data.setSentOutEntityUUID(companion.getUUID());
                        data.setSentOutSince(level.getGameTime());
                        companion.setOwnerUUID(villager.getUUID());
                        companion.getPokemon().setOriginalTrainer(villager.getUUID());
                        companion.getPokemon().setOriginalTrainerName(villager.getName().getString());
                        companion.getEntityData().set(PokemonEntity.getUNBATTLEABLE(), true);
                        syncStoreToCompanion(data, companion, level);
                        MCACobblemonCommon.LOGGER.info(
                                "[MCA×Cobblemon] Resolved pending reconnect: companion {} → villager {}.",
                                companion.getUUID(), villager.getUUID());
                        return true;
                    }
                    // Villager present but companion not yet loaded — keep waiting.
                    return false;
                }
                // Villager entity missing entirely — keep waiting (might not be loaded yet).
                return false;
            });
        }

        // Villagers within scanRadiusBlocks + 32 of any player's bounding box are processed, per
        // axis. For example, 64 + 32 reaches 96 blocks out.
        int queryRadius = ModConfig.get().scanRadiusBlocks + 32;
        Set<VillagerEntityMCA> visited = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            AABB area = player.getBoundingBox().inflate(queryRadius);
            for (VillagerEntityMCA villager : level.getEntitiesOfClass(VillagerEntityMCA.class, area)) {
                // A villager near several players is processed once per pass.
                if (!visited.add(villager)) continue;
                try {
                    processVillager(villager, level);
                } catch (Exception e) {
                    MCACobblemonCommon.LOGGER.error(
                            "[MCA×Cobblemon] Exception processing villager {} ({})",
                            villager.getName().getString(), villager.getUUID(), e);
                }
            }
        }
    }

    /**
     * Run the full per-villager loop: send-out, sleep-heal, proxy cleanup,
     * battle watchdog, then catch-or-find-target → walk-to-target.
     */
    private static void processVillager(VillagerEntityMCA villager, ServerLevel level) {
        VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);

        // Only manage companions if they have a party
        if (data.partySize() > 0) {
            // Send-out runs before the battle watchdog. On a pass that force-ends a battle, the
            // companion logic still sees the villager as battling.
            processSendOut(villager, data, level);
        }

        // Heal the party of any villager that has just gone to sleep.
        // Uses a session-based guard so the villager can heal again on the next sleep.
        if (villager.isSleeping()) {
            // add() returns false while the UUID is present, so the party heals once per sleep.
            // The UUID is only recorded when there is a party to heal.
            if (data.partySize() > 0 && HEALED_THIS_SLEEP.add(villager.getUUID())) {
                healVillagerParty(villager, data, level);
            }
        } else {
            // Waking clears the mark, letting the next sleep heal again.
            HEALED_THIS_SLEEP.remove(villager.getUUID());
        }

        // Cleanup stale proxy NPC: if isBattling=false but a proxy UUID is stored,
        // discard the NPC immediately instead of waiting 1 hour for the timeout.
        data.getProxyNpcUUID().ifPresent(npcUUID -> {
            // This is skipped while isBattling is set, which leaves the proxy to the battle or to
            // the watchdog below.
            if (!data.isBattling()) {
                Entity npcEntity = level.getEntity(npcUUID);
                if (npcEntity != null && npcEntity.isAlive()) {
                    npcEntity.discard();
                    MCACobblemonCommon.LOGGER.info(
                            "[MCA×Cobblemon] Discarded stale proxy NPC {} for villager {} (orphaned by interrupted battle).",
                            npcUUID, villager.getUUID());
                }
                data.clearProxyNpc();
                // noAi is cleared together with the proxy, so the villager does not stay frozen
                // after an orphaned battle.
                if (villager.isNoAi()) villager.setNoAi(false);
            }
        });

        // Battle watchdog: if a battle has been running past the timeout, force-clean it.
        // battleStartGameTime=0 means the start time is unknown — skip the force-clear.
        if (data.isBattling()) {
            // 72,000 ticks is one hour at 20 ticks per second. The check runs once per pass, so
            // the force-end lands on the first pass after the limit.
            long elapsed = level.getGameTime() - data.getBattleStartGameTime();
            // A start time of 0 never times out here.
            if (data.getBattleStartGameTime() > 0 && elapsed > MAX_BATTLE_DURATION_TICKS) {
                MCACobblemonCommon.LOGGER.warn(
                        "[MCA×Cobblemon] Battle timeout for villager {} — {} ticks elapsed (>{} limit). Force-ending battle.",
                        villager.getUUID(), elapsed, MAX_BATTLE_DURATION_TICKS);
                // Discard the stale proxy NPC if still alive.
                data.getProxyNpcUUID().ifPresent(npcUUID -> {
                    Entity npcEntity = level.getEntity(npcUUID);
                    if (npcEntity != null && npcEntity.isAlive()) npcEntity.discard();
                });
                data.clearProxyNpc();
                data.setBattling(false);
                villager.setNoAi(false);
            }
        }

        // ── Gate: do we have a Poké Ball to use? ───────────────────────────
        boolean pokeballEnabled = data.getPendingPokeballCount() > 0;
        // Everything below needs a queued ball. Without one, an existing target is neither pursued
        // nor cleared.
        if (!pokeballEnabled) return;

        // ── Dispatch target-seeking ───────────────────────────────────────
        Optional<UUID> targetUUIDOpt = data.getTargetUUID();
        if (targetUUIDOpt.isPresent()) {
            Entity targetEntity = level.getEntity(targetUUIDOpt.get());
            // Any of these conditions clears the target and ends the pass; a new scan waits for
            // the next pass.
            if (targetEntity == null
                    || !(targetEntity instanceof PokemonEntity pokemon)
                    || !targetEntity.isAlive()
                    || !pokemon.getPokemon().isWild() || pokemon.isBattling()) {
                MCACobblemonCommon.LOGGER.debug(
                        "[MCA×Cobblemon] Villager {} lost target — clearing.", villager.getUUID());
                data.clearTarget();
                return;
            }
            double distSq = villager.distanceToSqr(targetEntity);
            double catchDist = ModConfig.get().catchDistanceBlocks;
            // Squared distances avoid a square root. A catchDistanceBlocks of 3 catches within 9
            // squared blocks.
            if (distSq <= catchDist * catchDist) {
                catchPokemon(villager, pokemon, targetEntity, data, level);
            } else {
                // The walk target's close-enough distance is catchDist truncated to int, so 2.5
                // becomes 2 and the villager stops inside catch range.
                villager.getBrain().setMemory(
                        MemoryModuleType.WALK_TARGET,
                        new WalkTarget(targetEntity.blockPosition(), WALK_SPEED, (int) catchDist));
            }
        } else {
            // No active target — check party capacity first.
            if (data.isFull(ModConfig.get().maxPartySize)) {
                // Party full: consume the ball and do not scan — the villager has
                // nowhere to put a new Pokémon.
                data.decrementPendingPokeballCount();
                MCACobblemonCommon.LOGGER.info(
                        "[MCA×Cobblemon] Villager {} received a Poké Ball but party is full ({}/{}); ball consumed.",
                        villager.getUUID(), data.partySize(), ModConfig.get().maxPartySize);
                // Each pass with a full party spends one more queued ball.
                return;
            }
            MCACobblemonCommon.LOGGER.info(
                    "[MCA×Cobblemon] Villager {} scanning for Pokémon (party {}/{}, pokeball={})...",
                    villager.getUUID(), data.partySize(), ModConfig.get().maxPartySize, true);
            // findTarget only sets the target. Walking and catching start on the next pass.
            findTarget(villager, data, level);
        }
    }

    // =========================================================================
    // Poké Ball gift
    // =========================================================================

    /**
     * Apply a Poké Ball gift: enqueue the supply, bump mood by +10, and broadcast
     * a gift-thanks line via a chat bubble.
     * <p>
     * Called from {@link PokeBallInventoryListener#containerChanged}.
     */
    public static void applyPokeballGift(VillagerEntityMCA villager, ServerLevel level, String ballName) {
        VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);

        // Reject at the gate if the party is already full — no catch attempt is queued.
        if (data.isFull(ModConfig.get().maxPartySize)) {
            try {
                MutableComponent refuseLine =
                        VillagerDialogueHelper.getPartyFullLine(villager);
                VillagerDialogueHelper.broadcastChatBubble(
                        villager, level, refuseLine, 256.0);
                // Notify nearby players so they know the ball was rejected.
                Component msg = Component
                        .literal("§c").append(villager.getDisplayName())
                        .append(Component.literal(" §7already has a full party and politely declined the Poké Ball!"));
                // Only players in this level are checked, and the radius is strict: 64.0 * 64.0 is
                // 4,096, so a player exactly 64 blocks away gets nothing.
                for (ServerPlayer player : level.players()) {
                    // Only players within 64 blocks.
                    if (player.distanceToSqr(villager) < 64.0 * 64.0) {
                        player.sendSystemMessage(msg);
                    }
                }
            } catch (Exception e) {
                MCACobblemonCommon.LOGGER.debug(
                        "[MCA×Cobblemon] Failed to fire full-party refusal line: {}", e.getMessage());
            }
            return;
        }

        // Enqueue one catch attempt.
        data.incrementPendingPokeballCount();

        // Mood boost (+10) through the villager brain.
        try {
            // Mood is raised only after the ball is queued. A failure here is logged and does not
            // undo the queued ball.
            villager.getVillagerBrain().modifyMoodValue(10);
        } catch (Exception ex) {
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Failed to apply ball-gift mood boost for {}: {}",
                    villager.getUUID(), ex.getMessage());
        }

        // Chat bubble: pick a personality-appropriate "thanks for the ball" reaction.
        try {
            // The key is built from the bucket: a bucket "b" gives
            // "dialogue.mca_cobblemon.ball_gift.b/1", with ballName as its argument.
            String bucket = VillagerDialogueHelper.getPersonalityBucket(villager);
            MutableComponent acceptLine =
                    Component.translatable(
                            "dialogue.mca_cobblemon.ball_gift." + bucket + "/1",
                            ballName);
            VillagerDialogueHelper.broadcastChatBubble(
                    villager, level, acceptLine, 256.0);
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Failed to fire pokeball gift line: {}", e.getMessage());
        }

        String role = data.isTrainer() ? "Trainer" : "villager";
        MCACobblemonCommon.LOGGER.info(
                "[MCA×Cobblemon] {} {} received a Poké Ball ({}) — pendingCount={}.",
                role, villager.getUUID(), ballName, data.getPendingPokeballCount());
    }

    // =========================================================================
    // Trainer Health
    // =========================================================================

    /**
     * Called when a villager with a party has just gone to sleep.
     * Iterates every Pokémon in the live store and calls {@code Pokemon.heal()}.
     * Mirrors the "sleep to restore party" mechanic from Pokémon games.
     */
    private static void healVillagerParty(VillagerEntityMCA villager,
                                          VillagerPokemonData data,
                                          ServerLevel level) {
        VillagerPartyStore liveStore = data.getLiveStore();
        if (liveStore == null || liveStore.occupied() == 0) return;

        int healedCount = 0;
        for (int i = 0; i < liveStore.size(); i++) {
            Pokemon p = liveStore.get(i);
            if (p == null) continue;
            try {
                // A failing slot is logged, and the remaining slots are still healed.
                p.heal();
                healedCount++;
            } catch (Exception e) {
                MCACobblemonCommon.LOGGER.warn(
                        "[MCA×Cobblemon] Failed to heal slot {} for villager {}: {}",
                        i, villager.getUUID(), e.getMessage());
            }
        }

        // The blobs and the mutation hook are touched only if at least one heal succeeded.
        if (healedCount > 0) {
            // Sync healed Pokémon into the persisted blobs so the state survives a save.
            data.syncStoreToBlobs(level.registryAccess());
            DataRegistry.ON_DATA_MUTATED.run();
            MCACobblemonCommon.LOGGER.info(
                    "[MCA×Cobblemon] Villager {} went to sleep — healed {}/{} Pokémon.",
                    villager.getUUID(), healedCount, liveStore.occupied());
        }
    }

    // =========================================================================
    // Rare Candy
    // =========================================================================

    /**
     * Apply a Rare Candy to one randomly chosen party member, levelling it up by 1.
     * <p>
     * If the chosen Pokémon is currently sent out in the world, it is recalled
     * into the villager's party store <em>before</em> {@code setLevel()} is called;
     * the level-up then runs in the recall callback of {@link #recallSentOutPokemon}.
     */
    private static void applyRareCandy(VillagerEntityMCA villager, ServerLevel level) {
        VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);
        VillagerPartyStore liveStore = data.getLiveStore();

        if (liveStore == null || liveStore.occupied() == 0) {
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Villager {} received Rare Candy but has no live Pokémon.", villager.getUUID());
            return;
        }

        // Build list of live Pokémon that are below the hard cap (100).
        List<Integer> eligible = new ArrayList<>();
        for (int i = 0; i < liveStore.size(); i++) {
            Pokemon p = liveStore.get(i);
            // Only slots below level 100 can receive the candy.
            if (p != null && p.getLevel() < 100) {
                eligible.add(i);
            }
        }

        if (eligible.isEmpty()) {
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Villager {}'s Pokémon are all Lv.100; Rare Candy wasted.", villager.getUUID());
            return;
        }

        // Pick one at random.
        int idx = eligible.get(villager.getRandom().nextInt(eligible.size()));
        // eligible holds slot indices, so idx addresses the store directly.
        Pokemon chosen = liveStore.get(idx);
        int oldLevel = chosen.getLevel();
        String species = chosen.getSpecies().getName();

        // Broadcast a level-up notice to nearby players.
        Component msg = Component.literal(
                "§a" + villager.getDisplayName().getString() + " §7used the Rare Candy on their §b" +
                species + "§7! (Lv.§e" + oldLevel + " §7→ Lv.§e" + (oldLevel + 1) + "§7)");
        // The notice goes out before the level changes and shows oldLevel to oldLevel + 1, even
        // when the change waits for a recall.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(villager) < 64.0 * 64.0) {
                player.sendSystemMessage(msg);
            }
        }

        // If the chosen Pokémon is currently out on the field, recall it first. A companion
        // reconnected after a reload holds its own copy, so the sent-out slot counts too.
        // The async callback in recallSentOutPokemon() handles setLevel + syncStoreToBlobs.
        if ((chosen.getEntity() != null && chosen.getEntity().isAlive()) || idx == data.getSentOutSlotIndex()) {
            // The companion is looked up by the stored sent-out UUID. If that yields no
            // PokemonEntity, the candy is applied immediately below.
            UUID entityUUID = data.getSentOutEntityUUID().orElse(null);
            Entity rawEntity = level.getEntity(entityUUID);
            if (rawEntity instanceof PokemonEntity pe) {
                // The new level is fixed now as oldLevel + 1 and applied in the recall callback,
                // once the recalled Pokémon is back in its slot. The blob sync and the +5 mood
                // happen there too.
                recallSentOutPokemon(villager, data, level, pe, recalledPokemon -> {
                    recalledPokemon.setLevel(oldLevel + 1);
                    recalledPokemon.initializeMoveset(false);
                    TrainerBattleHelper.tryEvolve(recalledPokemon);
                });
                MCACobblemonCommon.LOGGER.info(
                        "[MCA×Cobblemon] Villager {} recalling {} before Rare Candy level-up.",
                        villager.getUUID(), species);
                // Returning here keeps the immediate path below from raising the level a second
                // time.
                return;
            }
        }

        // Not sent out: apply immediately.
        chosen.setLevel(oldLevel + 1);
        // initializeMoveset and tryEvolve follow setLevel, so they see the new level.
        chosen.initializeMoveset(false);
        TrainerBattleHelper.tryEvolve(chosen);
        // The blobs are updated before the mutation hook fires.
        data.syncStoreToBlobs(level.registryAccess());
        DataRegistry.ON_DATA_MUTATED.run();

        // Mood boost: seeing their Pokémon grow stronger is motivating.
        try {
            villager.getVillagerBrain().modifyMoodValue(5);
        } catch (Exception ex) {
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Failed to apply level-up mood boost for {}: {}",
                    villager.getUUID(), ex.getMessage());
        }

        // Only update trainerLevel for actual trainers.
        if (data.isTrainer()) {
            int total = 0; int count = 0;
            for (int i = 0; i < liveStore.size(); i++) {
                Pokemon p = liveStore.get(i);
                if (p != null) { total += p.getLevel(); count++; }
            }
            if (count > 0) {
                // Rounded mean, clamped to [10, 100]. Levels 50 and 51 give 51.
                data.setTrainerLevel(Math.max(10, Math.min(100, Math.round((float) total / count))));
            }
        }
        MCACobblemonCommon.LOGGER.info(
                "[MCA×Cobblemon] Villager {} used Rare Candy on {} Lv.{}→{}",
                villager.getUUID(), species, oldLevel, chosen.getLevel());
    }

    // =========================================================================
    // Private helpers
    // =========================================================================

    /**
     * Scan for the nearest wild {@link PokemonEntity} within scan-radius and
     * within the configured level cap, then assign it as the villager's target.
     */
    private static void findTarget(VillagerEntityMCA villager,
                                   VillagerPokemonData data,
                                   ServerLevel level) {
        int radius = ModConfig.get().scanRadiusBlocks;
        int maxLevel = ModConfig.get().maxTargetLevel;
        // inflate gives a box, so the reach is radius on each axis, farther along diagonals than a
        // sphere.
        AABB searchBox = villager.getBoundingBox().inflate(radius);
        List<Entity> candidates = level.getEntitiesOfClass(
                Entity.class, searchBox,
                e -> e instanceof PokemonEntity);

        Entity best   = null;
        double bestDistSq = Double.MAX_VALUE;

        for (Entity candidateEntity : candidates) {
            if (!candidateEntity.isAlive()) continue;
            PokemonEntity candidate = (PokemonEntity) candidateEntity;
            // Battling and non-wild Pokémon are skipped. A level equal to maxTargetLevel is still
            // allowed.
            if (candidate.isBattling() || !candidate.getPokemon().isWild()) continue;
            Pokemon pokemon = candidate.getPokemon();
            // Apply level cap: skip Pokémon that exceed the configured maximum.
            if (pokemon.getLevel() > maxLevel) continue;
            double d = villager.distanceToSqr(candidateEntity);
            // The strict < keeps the first candidate when distances tie.
            if (d < bestDistSq) {
                bestDistSq = d;
                best       = candidateEntity;
            }
        }

        if (best != null) {
            data.setTargetUUID(best.getUUID());
            PokemonEntity bestPokemon = (PokemonEntity) best;
            MCACobblemonCommon.LOGGER.info(
                    "[MCA×Cobblemon] Villager {} targeting {} ({})",
                    villager.getUUID(), best.getUUID(), bestPokemon.getPokemon().getSpecies().getName());
        } else {
            MCACobblemonCommon.LOGGER.info(
                    "[MCA×Cobblemon] Villager {} found no Pokémon within {} blocks.",
                    villager.getUUID(), radius);
        }
    }

    /**
     * Serialise the caught Pokémon, store it in the villager's party, discard
     * the world entity, and clear the target.
     */
    private static void catchPokemon(VillagerEntityMCA villager,
                                     PokemonEntity pokemon,
                                     Entity pokemonEntity,
                                     VillagerPokemonData data,
                                     ServerLevel level) {
        Pokemon pokemonObj = pokemon.getPokemon();

        if (pokemon.isBattling() || !pokemonObj.isWild()) {
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Catch aborted — target no longer valid.");
            data.clearTarget();
            return;
        }

        try {
            // The original trainer is set before the Pokémon is stored or serialised, so the party
            // copy carries the villager as trainer.
            pokemonObj.setOriginalTrainer(villager.getUUID());
            pokemonObj.setOriginalTrainerName(villager.getName().getString());

            // Route catch through the live PartyStore when available so the in-memory
            // state stays consistent; fall back to the blob path otherwise.
            VillagerPartyStore liveStore = data.getLiveStore();
            // With a live store, the store is the source and the blobs are rebuilt from it.
            // Without one, the NBT goes straight into the blob list.
            if (liveStore != null) {
                liveStore.add(pokemonObj);
                data.syncStoreToBlobs(level.registryAccess());
            } else {
                CompoundTag nbt = pokemonObj.saveToNBT(level.registryAccess(), new CompoundTag());
                data.addPokemon(nbt);
            }
            data.recordCatch(level.getGameTime());
            data.clearTarget();
            // Reached only after the Pokémon is stored. If storing throws, the catch below clears
            // the target but the queued ball stays.
            data.decrementPendingPokeballCount();
            DataRegistry.ON_DATA_MUTATED.run();

            // The world entity is discarded only after the party holds the Pokémon, so a failure
            // while storing leaves the wild entity in place.
            pokemonEntity.discard();

            String speciesName = pokemonObj.getSpecies().getName();
            int pokemonLevel   = pokemonObj.getLevel();
            MCACobblemonCommon.LOGGER.info(
                    "[MCA×Cobblemon] Villager {} caught {} (Lv.{})! Party: {}/{}",
                    villager.getUUID(), speciesName, pokemonLevel,
                    data.partySize(), ModConfig.get().maxPartySize);

            // Fire catch celebration chat bubble (respects ambient cooldown).
            try {
                // The catch line and the send-out line both go through
                // tryConsumeAmbientLineCooldown.
                if (data.tryConsumeAmbientLineCooldown(level.getGameTime())) {
                    MutableComponent catchLine =
                            VillagerDialogueHelper.getCatchLine(villager, speciesName);
                    VillagerDialogueHelper.broadcastChatBubble(
                            villager, level, catchLine, 256.0);
                }
            } catch (Exception ex) {
                MCACobblemonCommon.LOGGER.debug(
                        "[MCA×Cobblemon] Failed to fire catch ambient line for {}: {}",
                        villager.getUUID(), ex.getMessage());
            }

            // Mood boost (+15) for a successful catch.
            try {
                villager.getVillagerBrain().modifyMoodValue(15);
            } catch (Exception ex) {
                MCACobblemonCommon.LOGGER.debug(
                        "[MCA×Cobblemon] Failed to apply catch mood boost for {}: {}",
                        villager.getUUID(), ex.getMessage());
            }

            // Trainer promotion: a civilian who catches a Pokémon becomes a trainer.
            if (!data.isTrainer()) {
                // Any catch by a civilian promotes them, including the first one.
                promoteCivilianToTrainer(villager, data, level);
            }

        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error(
                    "[MCA×Cobblemon] Failed to serialise caught Pokémon {} for villager {}",
                    pokemonEntity.getUUID(), villager.getUUID(), e);
            data.clearTarget();
        }
    }

    /**
     * Promote a civilian villager to trainer status after a catch.
     * Sets the trainer flag and computes the trainer level from the party average.
     */
    private static void promoteCivilianToTrainer(VillagerEntityMCA villager,
                                                  VillagerPokemonData data,
                                                  ServerLevel level) {
        // Derive trainer level from the party average — base it on what they actually
        // caught rather than their distance from origin.
        int total = 0; int count = 0;
        VillagerPartyStore liveStore = data.getLiveStore();
        if (liveStore != null) {
            for (int i = 0; i < liveStore.size(); i++) {
                Pokemon p = liveStore.get(i);
                if (p != null) { total += p.getLevel(); count++; }
            }
        } else {
            // Fallback: read levels from the raw blobs if the store isn't ready yet.
            MCACobblemonCommon.LOGGER.warn("[MCA×Cobblemon] Live store null during promotion for {} — falling back to blobs.", villager.getUUID());
            // Slots that fail to load are skipped and do not count toward the average.
            for (CompoundTag tag : data.getParty()) {
                try {
                    Pokemon p = new Pokemon();
                    p.loadFromNBT(level.registryAccess(), tag);
                    total += p.getLevel();
                    count++;
                } catch (Exception e) {
                    MCACobblemonCommon.LOGGER.warn(
                            "[MCA×Cobblemon] Could not deserialize party slot during promotion for {}: {}",
                            villager.getUUID(), e.getMessage());
                }
            }
        }
        // Integer division, clamped to [10, 100]. Levels 12, 15 and 20 sum to 47, and 47 / 3 = 15.
        // With no readable levels the result is 10.
        int trainerLevel = count > 0 ? Math.max(10, Math.min(100, total / count)) : 10;

        data.setTrainer(true);
        data.setTrainerLevel(trainerLevel);

        MCACobblemonCommon.LOGGER.info(
                "[MCA×Cobblemon] Villager {} promoted from civilian to Trainer (Lv.{}) after filling their party.",
                villager.getUUID(), trainerLevel);
    }

    /**
     * Roll a trainer level that scales linearly with distance from world spawn.
     * <ul>
     *   <li>Base: 10 at spawn</li>
     *   <li>+75 levels over the configured scaling distance</li>
     *   <li>±20 random variance to prevent uniformity at a given distance band</li>
     *   <li>Hard-clamped to [10, 100]</li>
     * </ul>
     */
    private static int rollTrainerLevel(VillagerEntityMCA villager, ServerLevel level) {
        BlockPos spawnPos = level.getSharedSpawnPos();
        double dx = villager.getX() - spawnPos.getX();
        double dz = villager.getZ() - spawnPos.getZ();
        // Horizontal distance only; height is ignored.
        double distance = Math.sqrt(dx * dx + dz * dz);
        
        // t stops at 1 beyond levelScalingDistanceBlocks.
        double t = Math.min(1.0, distance / ModConfig.get().levelScalingDistanceBlocks);
        // With a 2,000-block scaling distance, 1,000 blocks gives t = 0.5 and a base of 10 + 37 =
        // 47, since 37.5 is truncated.
        int baseLevel = 10 + (int) (t * 75.0);
        // nextInt(41) yields 0..40, so the variance runs from -20 to +20 inclusive.
        int variance = villager.getRandom().nextInt(41) - 20; // ±20
        
        // At spawn, base 10 gives 10..30 after the clamp. At full distance, base 85 gives 65..100.
        return Math.max(10, Math.min(100, baseLevel + variance));
    }

    // =========================================================================
    // Send-out
    // =========================================================================

    /**
     * Per-tick send-out state machine.
     * <ol>
     *   <li>If a proxy battle is active, recall the companion and skip.</li>
     *   <li>If a companion is already sent out, check expiry and issue follow logic.</li>
     *   <li>If no companion and enabled, roll for a send-out once the cooldown has passed.</li>
     * </ol>
     */
    private static void processSendOut(VillagerEntityMCA villager,
                                       VillagerPokemonData data,
                                       ServerLevel level) {
        if (!ModConfig.get().sendOutEnabled) return;
        
        // Don't manage companions while the villager's AI is frozen.
        if (villager.isNoAi()) return;

        // 1. If a battle just started, recall the companion to avoid interference.
        if (data.isBattling()) {
            data.getSentOutEntityUUID().ifPresent(uuid -> {
                Entity raw = level.getEntity(uuid);
                if (raw instanceof PokemonEntity pokemonEntity && raw.isAlive()) {
                    try {
                        // The recall is not awaited. If it throws, the entity is discarded so it
                        // does not stay in the world during the battle.
                        pokemonEntity.recallWithAnimation();
                    } catch (Exception e) {
                        MCACobblemonCommon.LOGGER.error(
                                "[MCA×Cobblemon] Error recalling companion Pokémon during battle for villager {}",
                                villager.getUUID(), e);
                        raw.discard();
                    }
                }
                // Sent-out state is cleared even when the entity was not found, so the next pass
                // after the battle starts with no companion.
                data.clearSentOut();
            });
            return; // Don't process send-out logic during a battle.
        }

        Optional<UUID> sentOutUUIDOpt = data.getSentOutEntityUUID();
        if (sentOutUUIDOpt.isPresent()) {
            // ── There is an active companion ──────────────────────────────
            Entity rawEntity = level.getEntity(sentOutUUIDOpt.get());
            if (rawEntity == null || !rawEntity.isAlive()) {
                // Not in this level: discard it if it ended up in another level.
                if (rawEntity == null) {
                    // Other levels are searched only when the entity is absent from this one. The
                    // first live match is discarded and the search stops.
                    for (ServerLevel other : level.getServer().getAllLevels()) {
                        if (other == level) continue;
                        Entity cross = other.getEntity(sentOutUUIDOpt.get());
                        if (cross != null && cross.isAlive()) {
                            cross.discard();
                            MCACobblemonCommon.LOGGER.info(
                                    "[MCA×Cobblemon] Discarded cross-dimension phantom companion {} for villager {} (was in wrong level).",
                                    sentOutUUIDOpt.get(), villager.getUUID());
                            break;
                        }
                    }
                }

                // Entity is gone — could be a brief unload window. Only give up
                // after more than 100 consecutive missing checks.
                data.incrementSentOutMissingTicks();
                // The counter advances once per processVillager call, not per game tick. At one
                // call every PROCESS_INTERVAL (20) ticks, 101 misses take about 2,020 ticks.
                if (data.getSentOutMissingTicks() > 100) {
                    MCACobblemonCommon.LOGGER.debug(
                            "[MCA×Cobblemon] Sent-out companion gone for villager {} after {} " +
                            "ticks — clearing state.",
                            villager.getUUID(), data.getSentOutMissingTicks());
                    data.clearSentOut();
                    // 400 ticks is about 20 s at 20 ticks per second.
                    data.setNextSendOutGameTime(level.getGameTime() + SEND_OUT_SHORT_COOLDOWN_TICKS);
                }
                return;
            }
            // Entity found: reset missing-ticks (handles brief unloading gaps).
            if (data.getSentOutMissingTicks() > 0) {
                data.resetSentOutMissingTicks();
                // Recalculate sendOutSince so the expiry timer reflects time in the world
                // from the moment of reconnection, not from the original send-out moment.
                data.setSentOutSince(level.getGameTime());
                // Re-apply UNBATTLEABLE in case it was lost while the entity was missing.
                if (rawEntity instanceof PokemonEntity pokemonCompanion) {
                    pokemonCompanion.getEntityData().set(PokemonEntity.getUNBATTLEABLE(), true);
                }
                MCACobblemonCommon.LOGGER.debug(
                        "[MCA×Cobblemon] Reconnected to companion entity {} for villager {}.",
                        sentOutUUIDOpt.get(), villager.getUUID());
            }
            
            // Expiry is inclusive. With sendOutDurationTicks 1200 and sentOutSince 5000, the
            // recall happens on the first pass at or after tick 6200.
            long elapsedTicks = level.getGameTime() - data.getSentOutSince();
            if (elapsedTicks >= ModConfig.get().sendOutDurationTicks) {
                // Duration expired — recall the companion.
                if (rawEntity instanceof PokemonEntity pe) {
                    // recallSentOutPokemon clears the sent-out state and sets the cooldown itself.
                    recallSentOutPokemon(villager, data, level, pe, null);
                } else {
                    // A non-Pokémon entity under the stored UUID is discarded with the regular
                    // cooldown, and the party is not touched.
                    rawEntity.discard();
                    data.clearSentOut();
                    data.setNextSendOutGameTime(level.getGameTime() + ModConfig.get().sendOutCooldownTicks);
                }
                return;
            }

            // Keep the sent-out Pokémon near its owner.
            if (rawEntity instanceof Mob mob) {
                // Beyond 24 blocks (576 squared), the companion teleports to within one block of
                // the villager on x and z, at the villager's height. Between 4 and 24 blocks it
                // walks at FOLLOW_SPEED. Within 4 blocks it is left alone.
                double distSq = rawEntity.distanceToSqr(villager);
                if (distSq > TELEPORT_DISTANCE * TELEPORT_DISTANCE) {
                    Vec3 dest = villager.position().add(
                            villager.getRandom().nextDouble() * 2 - 1, 0,
                            villager.getRandom().nextDouble() * 2 - 1);
                    rawEntity.teleportTo(dest.x, dest.y, dest.z);
                } else if (distSq > FOLLOW_DISTANCE_SQ) {
                    mob.getNavigation().moveTo(villager, FOLLOW_SPEED);
                }
            }
        } else {
            // ── No active companion — maybe send one out ──────────────────

            // If a send-out request is already in flight, don't send another.
            if (data.isSendOutPending()) return;

            // nextSendOutGameTime is an absolute game time. Zero or any past value lets the roll
            // happen.
            if (level.getGameTime() < data.getNextSendOutGameTime()) return;

            // 3. Roll for a new send-out.
            if (villager.getRandom().nextInt(100) >= ModConfig.get().sendOutChance) return;

            // Reached only when nextInt(100) < sendOutChance, since nextInt gives 0..99. A chance
            // of 0 never sends; 100 or more sends on every eligible pass.
            sendOutRandomPokemon(villager, data, level);
        }
    }

    /**
     * Pick a random non-fainted Pokémon from the villager's live
     * {@link VillagerPartyStore} and send it out as a companion.
     */
    private static void sendOutRandomPokemon(VillagerEntityMCA villager,
                                             VillagerPokemonData data,
                                             ServerLevel level) {
        VillagerPartyStore liveStore = data.getLiveStore();
        if (liveStore == null || liveStore.occupied() == 0) {
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] sendOutRandomPokemon: no live store or empty party for villager {}", villager.getUUID());
            return;
        }

        // Shuffle all occupied slot indices and iterate to find the first non-fainted one.
        // If every Pokémon in the party has fainted the villager stays home.
        List<Integer> slots = new ArrayList<>(liveStore.size());
        for (int i = 0; i < liveStore.size(); i++) {
            if (liveStore.get(i) != null) slots.add(i);
        }
        // Collections.shuffle takes a java.util.Random. Seeding one from the villager's
        // RandomSource keeps the shuffle on the villager's random stream.
        Collections.shuffle(slots, new Random(villager.getRandom().nextLong()));

        // chosenSlot stays -1 and chosenPokemon stays null when every occupied slot has fainted.
        int chosenSlot = -1;
        Pokemon chosenPokemon = null;
        for (int candidate : slots) {
            Pokemon p = liveStore.get(candidate);
            if (p != null && !p.isFainted()) {
                chosenSlot    = candidate;
                chosenPokemon = p;
                break;
            }
            if (p != null) {
                MCACobblemonCommon.LOGGER.debug(
                        "[MCA×Cobblemon] Skipping fainted {} in slot {} for villager {}.",
                        p.getSpecies().getName(), candidate, villager.getUUID());
            }
        }

        if (chosenPokemon == null) {
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Villager {} has no non-fainted Pokémon; delaying send-out.", villager.getUUID());
            // With every Pokémon fainted, the villager waits a full cooldown rather than rolling
            // again on the next pass.
            data.setNextSendOutGameTime(level.getGameTime() + ModConfig.get().sendOutCooldownTicks);
            return;
        }

        // Effectively final variables for the lambda
        Vec3 sendOutPos = villager.position().add(
                villager.getRandom().nextDouble() * 2 - 1, 0,
                villager.getRandom().nextDouble() * 2 - 1);
        final int finalSlot = chosenSlot;
        final String speciesName = chosenPokemon.getSpecies().getName();
        final int pokemonLevel   = chosenPokemon.getLevel();
        
        // Set flag to prevent double-send.
        data.setSendOutPending(true);

        // The pending flag set above is cleared either by the finally block of the callback task,
        // or by the catch below when this call throws before any callback is scheduled.
        try {
            // The callback is a Kotlin function type, so the Java lambda must return
            // Unit.INSTANCE. All bookkeeping is pushed onto the server thread through execute().
            chosenPokemon.sendOutWithAnimation(villager, level, sendOutPos, null, false, null, spawnedEntity -> {
                // Do the bookkeeping on the server thread; always clear sendOutPending afterwards.
                level.getServer().execute(() -> {
                    try {
                        if (spawnedEntity != null && spawnedEntity.isAlive()) {
                            data.setSentOutEntityUUID(spawnedEntity.getUUID());
                            data.setSentOutSlotIndex(finalSlot);
                            // sentOutSince starts when the entity appears, so the send-out
                            // duration does not include the spawn animation.
                            data.setSentOutSince(level.getGameTime());
                            spawnedEntity.setBehaviourFlag(PokemonBehaviourFlag.EXCITED, true);
                            // Apply UNBATTLEABLE immediately on send-out.
                            spawnedEntity.getEntityData().set(PokemonEntity.getUNBATTLEABLE(), true);
                            DataRegistry.ON_DATA_MUTATED.run();

                            // Fire a send-out ambient chat bubble (respects ambient cooldown).
                            try {
                                if (data.tryConsumeAmbientLineCooldown(level.getGameTime())) {
                                    MutableComponent sendOutLine =
                                            VillagerDialogueHelper.getSendOutLine(villager, speciesName);
                                    VillagerDialogueHelper.broadcastChatBubble(
                                            villager, level, sendOutLine, 256.0);
                                }
                            } catch (Exception ambEx) {
                                MCACobblemonCommon.LOGGER.debug(
                                        "[MCA×Cobblemon] Failed to fire send-out ambient line for {}: {}",
                                        villager.getUUID(), ambEx.getMessage());
                            }

                            MCACobblemonCommon.LOGGER.debug(
                                    "[MCA×Cobblemon] Villager {} sent out {} (Lv.{}) from slot {}.",
                                    villager.getUUID(), speciesName, pokemonLevel, finalSlot);
                        } else {
                            // Entity failed to spawn or died immediately: apply normal cooldown
                            // so we don't just instantly try and fail again next tick.
                            MCACobblemonCommon.LOGGER.warn(
                                    "[MCA×Cobblemon] Sent-out {} for villager {} was dead on callback — applying cooldown.",
                                    speciesName, villager.getUUID());
                            // A non-null but dead entity is still discarded, then the regular
                            // cooldown applies.
                            if (spawnedEntity != null) spawnedEntity.discard();
                            data.setNextSendOutGameTime(level.getGameTime() + ModConfig.get().sendOutCooldownTicks);
                        }
                    } catch (Exception ex) {
                        MCACobblemonCommon.LOGGER.error(
                                "[MCA×Cobblemon] Error in send-out callback for villager {}", villager.getUUID(), ex);
                        data.setNextSendOutGameTime(level.getGameTime() + ModConfig.get().sendOutCooldownTicks);
                    } finally {
                        // This runs on every path, including exceptions, so one failed callback
                        // does not block later send-outs.
                        data.setSendOutPending(false);
                    }
                });
                return Unit.INSTANCE;
            });
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Villager {} initiated send-out of {} (Lv.{}) from slot {}.",
                    villager.getUUID(), speciesName, pokemonLevel, chosenSlot);
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error(
                    "[MCA×Cobblemon] sendOutWithAnimation failed for villager {}",
                    villager.getUUID(), e);
            // No callback was scheduled, so the flag is cleared here instead.
            data.setSendOutPending(false);
        }
    }

    /**
     * Recall a sent-out Pokémon via the recall animation and update the villager's
     * party (live store + NBT blobs) on completion.
     * <p>
     * {@code data.clearSentOut()} is called <em>before</em> the async chain fires so
     * the villager state is immediately clean regardless of callback timing.
     *
     * @param postRecallAction optional action to run with the newly recalled Pokémon
     *                         before it is synced to the blobs (e.g. leveling up).
     */
    public static void recallSentOutPokemon(VillagerEntityMCA villager,
                                            VillagerPokemonData data,
                                            ServerLevel level,
                                            PokemonEntity entity,
                                            Consumer<Pokemon> postRecallAction) {
        // Read before clearSentOut below, so the callback writes back into the slot the companion
        // came from, even after the sent-out state is cleared.
        int slotIndex = data.getSentOutSlotIndex();
        UUID villagerUUID = villager.getUUID();
        String speciesName;
        try {
            speciesName = entity.getPokemon().getSpecies().getName();
        } catch (Exception ignored) {
            speciesName = "Unknown";
        }

        final String finalSpeciesName = speciesName;

        // Clear sent-out state immediately so the tick loop won't try to re-enter
        // the recall path if the callback is slow.
        data.clearSentOut();
        // The cooldown starts at recall time, not when the animation ends. A recall at tick 1000
        // with a 600-tick cooldown allows the next send-out from tick 1600.
        data.setNextSendOutGameTime(level.getGameTime() + ModConfig.get().sendOutCooldownTicks);

        // Call async recall
        try {
            // recallWithAnimation completes later. The store and blobs are touched only inside the
            // execute() task below, which runs on the server thread.
            entity.recallWithAnimation().thenAccept(recalledPokemon -> {
                // Marshal back to the server thread.
                level.getServer().execute(() -> {
                    try {
                        // A negative slot means no slot was recorded. Nothing is written back and
                        // only a warning is logged.
                        if (recalledPokemon != null && slotIndex >= 0) {
                            VillagerPartyStore liveStore = data.getLiveStore();
                            if (liveStore != null) {
                                // The recalled Pokémon replaces the slot entry before
                                // postRecallAction runs, so the action changes the object the
                                // store holds.
                                liveStore.set(slotIndex, recalledPokemon);
                                if (postRecallAction != null) {
                                    try {
                                        // A failing action is logged and skipped, along with its
                                        // +5 mood. The slot update, level recalculation and blob
                                        // sync still happen.
                                        postRecallAction.accept(recalledPokemon);
                                        // The Pokémon just grew stronger — boost mood.
                                        villager.getVillagerBrain().modifyMoodValue(5);
                                    } catch (Exception pex) {
                                        MCACobblemonCommon.LOGGER.error(
                                                "[MCA×Cobblemon] postRecallAction failed for villager {}", villagerUUID, pex);
                                    }
                                }
                                // Recalculate averaged trainer level so it reflects the
                                // villager's current team strength (e.g. after Rare Candy).
                                if (data.isTrainer()) {
                                    // Mean of all occupied slots, rounded and clamped to [10,
                                    // 100]. Levels 50 and 51 give 50.5, which rounds to 51. A lone
                                    // level-5 Pokémon gives 5, which is raised to 10.
                                    int lvTotal = 0; int lvCount = 0;
                                    for (int i = 0; i < liveStore.size(); i++) {
                                        Pokemon p = liveStore.get(i);
                                        if (p != null) { lvTotal += p.getLevel(); lvCount++; }
                                    }
                                    if (lvCount > 0) {
                                        data.setTrainerLevel(Math.max(10, Math.min(100, Math.round((float) lvTotal / lvCount))));
                                    }
                                }
                                // This sync comes after the action and the level recalculation, so
                                // the persisted blob holds the raised level.
                                data.syncStoreToBlobs(level.registryAccess());
                            } else if (slotIndex < data.partySize()) {
                                // Fallback path: update the raw blob list directly.
                                CompoundTag updatedNbt = recalledPokemon.saveToNBT(level.registryAccess(), new CompoundTag());
                                // The blob list is copied and the whole list is handed to
                                // replaceParty, with only this slot changed. The slotIndex <
                                // partySize check above keeps set() in range.
                                List<CompoundTag> updatedParty = new ArrayList<>(data.getParty());
                                updatedParty.set(slotIndex, updatedNbt);
                                data.replaceParty(updatedParty);
                                DataRegistry.ON_DATA_MUTATED.run();
                            }
                            MCACobblemonCommon.LOGGER.debug(
                                    "[MCA×Cobblemon] Villager {} recalled {} (slot {}) — party updated.",
                                    villagerUUID, finalSpeciesName, slotIndex);
                        } else {
                            MCACobblemonCommon.LOGGER.warn(
                                    "[MCA×Cobblemon] recallWithAnimation returned null or bad slot for villager {} (slot {})",
                                    villagerUUID, slotIndex);
                        }
                    } catch (Exception ex) {
                        MCACobblemonCommon.LOGGER.error(
                                "[MCA×Cobblemon] Error updating party after recall for villager {}", villagerUUID, ex);
                    }
                });
            });
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Villager {} recalling {} (slot {}).",
                    villagerUUID, speciesName, slotIndex);
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error(
                    "[MCA×Cobblemon] recallWithAnimation failed for villager {}",
                    villagerUUID, e);
        }
    }

    // =========================================================================
    // Rare Candy inventory listener
    // =========================================================================

    /**
     * {@link ContainerListener} attached to every {@link VillagerEntityMCA}'s inventory
     * at world-join time.
     * <p>
     * When {@code containerChanged} fires it searches for a Rare Candy stack,
     * consumes one candy, and delegates to {@link CobblemonTickLogic#applyRareCandy}.
     */
    private static final class RareCandyInventoryListener implements ContainerListener {

        private final VillagerEntityMCA villager;

        RareCandyInventoryListener(VillagerEntityMCA villager) {
            this.villager = villager;
        }

        @Override
        public void containerChanged(Container container) {
            int candySlot = -1;
            // Only the first Rare Candy slot is used, and only one candy per change callback.
            for (int i = 0; i < container.getContainerSize(); ++i) {
                if (container.getItem(i).is(CobblemonItems.RARE_CANDY)) {
                    candySlot = i;
                    break;
                }
            }
            if (candySlot == -1) return;

            // Always consume the Rare Candy (shrink by 1).
            ItemStack stack = container.getItem(candySlot);
            // The candy is spent before applyRareCandy runs, so it is gone even when every Pokémon
            // is level 100.
            stack.shrink(1);
            if (stack.isEmpty()) container.setItem(candySlot, ItemStack.EMPTY);

            if (villager.level() instanceof ServerLevel serverLevel) {
                try {
                    CobblemonTickLogic.applyRareCandy(villager, serverLevel);
                } catch (Exception e) {
                    MCACobblemonCommon.LOGGER.error(
                            "[MCA×Cobblemon] Exception applying Rare Candy for villager {}",
                            villager.getUUID(), e);
                }
            }
        }
    }

    // =========================================================================
    // Poké Ball inventory listener
    // =========================================================================

    /**
     * {@link ContainerListener} that intercepts Poké Ball gifts.
     * <p>
     * When a stack from {@link #POKEBALL_TAG} is found in the villager's inventory,
     * one ball is consumed and {@link CobblemonTickLogic#applyPokeballGift} fires the effect; a
     * ball that a full party declines is dropped at the villager's feet.
     */
    private static final class PokeBallInventoryListener implements ContainerListener {

        private final VillagerEntityMCA villager;

        PokeBallInventoryListener(VillagerEntityMCA villager) {
            this.villager = villager;
        }

        @Override
        public void containerChanged(Container container) {
            // Find the first Poké Ball stack to consume; one ball per change callback.
            int ballSlot = -1;
            // One ball per callback; a larger stack is consumed one change at a time.
            for (int i = 0; i < container.getContainerSize(); ++i) {
                ItemStack stack = container.getItem(i);
                if (!stack.isEmpty() && stack.is(POKEBALL_TAG)) {
                    ballSlot = i;
                    break;
                }
            }
            if (ballSlot == -1) return;

            ItemStack stack = container.getItem(ballSlot);
            // The name is read before shrink(1), while the stack still holds the ball.
            String ballName = stack.getHoverName().getString();
            ItemStack ball = stack.copyWithCount(1);
            stack.shrink(1);
            if (stack.isEmpty()) container.setItem(ballSlot, ItemStack.EMPTY);

            if (villager.level() instanceof ServerLevel serverLevel) {
                try {
                    // A full party declines the ball, so it is dropped back at the villager's feet.
                    if (DataRegistry.GET_DATA.get(villager).isFull(ModConfig.get().maxPartySize)) villager.spawnAtLocation(ball);
                    CobblemonTickLogic.applyPokeballGift(villager, serverLevel, ballName);
                } catch (Exception e) {
                    MCACobblemonCommon.LOGGER.error(
                            "[MCA×Cobblemon] Exception applying Poké Ball gift for villager {}",
                            villager.getUUID(), e);
                }
            }
        }
    }
}
