package com.jalvanex.mcacobblemon.trainer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.experience.SidemodExperienceSource;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.ErroredBattleStart;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.AddExperienceResult;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.jalvanex.mcacobblemon.MCACobblemonCommon;
import com.jalvanex.mcacobblemon.api.DataRegistry;
import com.jalvanex.mcacobblemon.data.VillagerPokemonData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Helper class for starting trainer battles.
 *
 * <p><b>Invisible proxy strategy</b>: {@link BattleBuilder#pvn} is called with an
 * {@link NPCEntity} in the world. A hidden {@link NPCEntity} is spawned at the
 * villager's position with:
 * <ul>
 *   <li>{@code renderScale = 0}  — model is not visible</li>
 *   <li>{@code noAi = true}       — proxy never moves or pathfinds</li>
 *   <li>A custom {@code NPCClass} whose name matches the villager's display name</li>
 * </ul>
 * </p>
 *
 * <p><b>Trainer EXP</b>: When the battle ends, the trainer's battled Pokémon are credited
 * with EXP, then the proxy NPC's {@link NPCPartyStore} is written back to the villager's
 * party and its trainer level is recalculated.</p>
 */
public final class TrainerBattleHelper {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    /** Minimum Pokemon count required to start a battle. */
    private static final int MIN_PARTY_FOR_BATTLE = 1;

    /** Recall animation delay in seconds (currently unused). */
    private static final float RECALL_ANIMATION_DELAY_SECONDS = 3.0F;

    /** Experience source identifier used by this mod when awarding trainer EXP. */
    private static final SidemodExperienceSource TRAINER_EXP_SOURCE = new SidemodExperienceSource("mca_cobblemon");

    private static final ResourceLocation STANDARD_NPC_CLASS =
            ResourceLocation.fromNamespaceAndPath("cobblemon", "standard");

    // -------------------------------------------------------------------------
    // Spawn re-entry guard
    // -------------------------------------------------------------------------

    /**
     * {@code true} only while {@code addFreshEntity} is being called for an NPC proxy,
     * so that world-join handlers can recognise the proxy being spawned.
     */
    public static volatile boolean spawningProxyNow = false;

    /**
     * Static-only helper; never instantiated.
     */
    private TrainerBattleHelper() {}

    // =========================================================================
    // Public entry point
    // =========================================================================

    /**
     * Attempts to start a battle between {@code player} and the trainer {@code villager}.
     *
     * <p>This method is called server-side. The full lifecycle is:</p>
     * <ol>
     *   <li>Validate trainer state and player eligibility.</li>
     *   <li>Create an invisible proxy {@link NPCEntity} in the world.</li>
     *   <li>Load trainer Pokemon data into the proxy's {@link NPCPartyStore}.</li>
     *   <li>Pause the villager's AI and call {@link BattleBuilder#pvn}.</li>
     *   <li>On success, pipe battle-end data back to the villager.</li>
     * </ol>
     *
     * @param player  The player initiating the battle (server-side).
     * @param villager The trainer villager to battle.
     * @return {@code true} if the battle was started, {@code false} otherwise
     *         (a message is sent to the player where appropriate).
     */
    public static boolean tryStartBattle(ServerPlayer player, VillagerEntityMCA villager) {
        VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);

        // --- Guard: villager must be a trainer with Pokemon ------------------
        if (!data.isTrainer()) {
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] tryStartBattle called on non-trainer {}", villager.getUUID());
            return false;
        }

        // With the minimum at 1, this rejects only an empty party.
        if (data.partySize() < MIN_PARTY_FOR_BATTLE) {
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Trainer {} has no Pokémon.", villager.getUUID());
            return false;
        }

        // --- Guard: villager must not already be in a battle -----------------
        if (data.isBattling()) {
            player.sendSystemMessage(Component.literal(
                    "§e" + villager.getDisplayName().getString()
                            + ": §7\"I'm already in a battle!\""));
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Trainer {} is already in a battle; rejecting player {}.",
                    villager.getUUID(), player.getUUID());
            return false;
        }

        // --- Guard: player must not already be in a battle -------------------
        if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Player {} is already in a battle.", player.getUUID());
            player.sendSystemMessage(Component.literal("§cYou are already in a Pokémon battle!"));
            return false;
        }

        // The pattern binding provides the ServerLevel needed to spawn the proxy. A client-side
        // level rejects the battle.
        if (!(player.level() instanceof ServerLevel level)) {
            MCACobblemonCommon.LOGGER.warn("[MCA×Cobblemon] tryStartBattle called client-side for player {}", player.getUUID());
            return false;
        }

        // --- Guard: player must have a usable Pokémon ------------------------
        if (!playerHasUsablePokemon(player)) {
            player.sendSystemMessage(Component.literal(
                    "§c" + villager.getDisplayName().getString()
                            + ": §7\"Come back when you have a Pokémon that can battle!\""));
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Player {} has no usable Pokémon for battle.", player.getUUID());
            return false;
        }

        // Any exception past the guards lands here and clears the battling lock.
        try {
            return spawnProxyAndBattle(player, villager, data, level);
        } catch (Exception e) {
            // Unexpected failure: clear the lock so the villager doesn't stay stuck.
            MCACobblemonCommon.LOGGER.error(
                    "[MCA×Cobblemon] Exception starting battle for player {} vs trainer {}",
                    player.getUUID(), villager.getUUID(), e);
            data.setBattling(false);
            return false;
        }
    }

    // =========================================================================
    // Battle construction
    // =========================================================================

    private static boolean spawnProxyAndBattle(ServerPlayer player, VillagerEntityMCA villager,
                                               VillagerPokemonData data, ServerLevel level) {
        // ── 1. Create the hidden proxy NPC entity ──
        //
        // It provides the NPCPartyStore that BattleBuilder.pvn() uses.
        NPCEntity npc = CobblemonEntities.NPC.create(level);
        if (npc == null) {
            MCACobblemonCommon.LOGGER.error(
                    "[MCA×Cobblemon] Failed to create NPCEntity for trainer {}", villager.getUUID());
            return false;
        }

        // The proxy is placed at the villager's position.
        npc.setPos(villager.getX(), villager.getY(), villager.getZ());
        // noAi: proxy never walks or targets anything — pure data vessel
        npc.setNoAi(true);
        npc.setInvisible(true);
        // Scale 0 hides the model, on top of the invisible flag.
        npc.setRenderScale(0F);
        npc.setHideNameTag(true);

        // ── 2. Assign an NPCClass whose name matches the villager ──
        //
        // Falls back to the first registered class if the standard one is missing.
        NPCClass stdClass = NPCClasses.getByIdentifier(STANDARD_NPC_CLASS);
        if (stdClass == null) {
            // Used only when the standard class is not registered; any loaded class is accepted.
            stdClass = NPCClasses.getClasses().stream().findFirst().orElse(null);
        }
        if (stdClass == null) {
            // No Cobblemon NPCClass loaded at all.
            MCACobblemonCommon.LOGGER.error(
                    "[MCA×Cobblemon] No registered NPCClass found — cannot start battle for {}.", villager.getUUID());
            npc.discard();
            return false;
        }
        // A fresh class per battle means setting the name never touches the shared registered
        // class.
        npc.setNpc(buildNamedNpcClass(stdClass, villager.getDisplayName()));

        // ── 3. Create an NPCPartyStore wrapping the hidden entity ──
        NPCPartyStore partyStore = new NPCPartyStore(npc);
        npc.setParty(partyStore);

        // ── 4. Load trainer Pokemon into the proxy party ──
        int loaded = loadPartyIntoStore(partyStore, data.getParty(), level, villager.getUUID());
        // Nothing loaded means an empty party for pvn(). The proxy is not in the world yet, so
        // discard is all the cleanup needed.
        if (loaded == 0) {
            MCACobblemonCommon.LOGGER.warn(
                    "[MCA×Cobblemon] All party slots failed to load for trainer {}", villager.getUUID());
            npc.discard();
            return false;
        }

        // ── 5. Add the proxy to the world ──
        //
        // The spawning flag is set only for the duration of addFreshEntity.
        spawningProxyNow = true;
        try {
            level.addFreshEntity(npc);
        } finally {
            spawningProxyNow = false;
        }
        // The proxy UUID is recorded only after the spawn. Both the failure paths and the
        // battle-end handler clear it.
        data.setProxyNpcUUID(npc.getUUID());
        MCACobblemonCommon.LOGGER.debug(
                "[MCA×Cobblemon] Spawned invisible proxy NPC {} for trainer {}", npc.getUUID(), villager.getUUID());

        // ── 5b. Clear the sent-out companion entity ──
        //
        // If a Pokemon is walking beside the villager, discard it before the battle starts.
        data.getSentOutEntityUUID().ifPresent(companionUUID -> {
            // getEntity returns null when the companion is unloaded. The sent-out record is
            // cleared either way.
            Entity companion = level.getEntity(companionUUID);
            if (companion != null && companion.isAlive()) {
                companion.discard();
                MCACobblemonCommon.LOGGER.debug(
                        "[MCA×Cobblemon] Discarded sent-out companion {} before battle for trainer {}.",
                        companionUUID, villager.getUUID());
            }
            data.clearSentOut();
        });

        // ── 6. Freeze the villager ──
        villager.setNoAi(true);
        // The lock is set before pvn(), so if pvn() throws, the catch in tryStartBattle clears it
        // again.
        data.setBattling(true);
        // Record when this battle started.
        data.setBattleStartGameTime(level.getGameTime());

        // ── 7. Build and start the battle ──
        BattleStartResult result = BattleBuilder.INSTANCE.pvn(player, npc);

        // Errored start: undo step 6 and the proxy bookkeeping in reverse, then remove the proxy
        // from the world.
        if (result instanceof ErroredBattleStart error) {
            MCACobblemonCommon.LOGGER.warn(
                    "[MCA×Cobblemon] pvn() failed for player {} vs trainer {}: {}",
                    player.getUUID(), villager.getUUID(), error.getGeneralErrors());
            // Clean up: restore villager and discard proxy
            villager.setNoAi(false);
            data.setBattling(false);
            data.clearProxyNpc();
            npc.discard();
            return false;
        }

        if (result instanceof SuccessfulBattleStart success) {
            // ── 8. Register battle-end handler ──
            //
            // Handler steps:
            //   1. Award EXP to the trainer's Pokemon that participated
            //   2. Re-enable villager AI and clear lock
            //   3. Write the proxy party back to the villager and update its level
            //   4. Schedule despawn of the proxy
            // Only the UUID is captured, because the villager may be unloaded by battle end. It is
            // looked up again there.
            final UUID villagerUuid = villager.getUUID();

            success.getBattle().getOnEndHandlers().add(battle -> {
                try {
                    // If the proxy has no actor in this battle, EXP is skipped but the villager is
                    // still restored.
                    var npcActor = battle.getActor(npc.getUUID());
                    if (npcActor != null) {
                        awardExpToTrainer(npcActor);
                    }

                    // Re-acquire villager from world for post-battle state commit.
                    Entity entity = level.getEntity(villagerUuid);
                    if (entity instanceof VillagerEntityMCA loadedVillager) {
                        loadedVillager.setNoAi(false);

                        VillagerPokemonData liveData = DataRegistry.GET_DATA.get(loadedVillager);
                        liveData.setBattling(false);
                        liveData.clearProxyNpc();

                        // Write battle results directly from the proxy's NPCPartyStore.
                        savePartyToVillager(loadedVillager, npc, level);
                    } else {
                        // In this branch the stored battling flag and proxy UUID are left as they
                        // are.
                        MCACobblemonCommon.LOGGER.warn(
                                "[MCA×Cobblemon] Villager {} not loaded at battle end — noAi will be cleared on next entity join.",
                                villagerUuid);
                    }
                } catch (Exception e) {
                    MCACobblemonCommon.LOGGER.error(
                            "[MCA×Cobblemon] Error in battle end handler for villager {}", villagerUuid, e);
                }

                // Despawn the proxy NPC on the next server task.
                if (npc.isAlive()) {
                    // The discard is deferred to a later server task. isAlive is checked again
                    // inside because the proxy may already be gone by then.
                    level.getServer().execute(() -> {
                        if (npc.isAlive()) {
                            npc.discard();
                            MCACobblemonCommon.LOGGER.debug(
                                    "[MCA×Cobblemon] Despawned proxy NPC {} after battle end.", npc.getUUID());
                        }
                    });
                }

                // The handler is a Kotlin function returning Unit, so Java must return
                // Unit.INSTANCE explicitly.
                return Unit.INSTANCE;
            });

            MCACobblemonCommon.LOGGER.info(
                    "[MCA×Cobblemon] Battle started: player {} vs trainer {} (proxy NPC {})",
                    player.getUUID(), villager.getUUID(), npc.getUUID());
            return true;
        }

        // Should not happen, but be safe:
        villager.setNoAi(false);
        data.setBattling(false);
        data.clearProxyNpc();
        npc.discard();
        return false;
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Creates a custom {@link NPCClass} whose name is the villager's display name,
     * copying the model, hitbox, battle and interaction fields from {@code source}.
     */
    private static NPCClass buildNamedNpcClass(NPCClass source, Component trainerName) {
        NPCClass custom = new NPCClass();
        // The source id is kept, so the copy identifies as the class it was cloned from.
        custom.setId(source.getId());

        // Copy model, hitbox and battle fields
        if (source.getResourceIdentifier() != null) custom.setResourceIdentifier(source.getResourceIdentifier());
        if (source.getHitbox() != null) custom.setHitbox(source.getHitbox());
        custom.setModelScale(source.getModelScale());
        if (source.getVariations() != null) custom.setVariations(source.getVariations());
        if (source.getAspects() != null) custom.setAspects(source.getAspects());
        if (source.getBattleConfiguration() != null) custom.setBattleConfiguration(source.getBattleConfiguration());
        custom.setSkill(source.getSkill());
        custom.setAutoHealParty(source.getAutoHealParty());
        custom.setRandomizePartyOrder(source.getRandomizePartyOrder());
        if (source.getBattleTheme() != null) custom.setBattleTheme(source.getBattleTheme());

        // Preserve interaction section
        if (source.getInteraction() != null) custom.setInteraction(source.getInteraction());

        // The villager's display name becomes the only name on the copy.
        custom.setNames(List.of(trainerName));

        return custom;
    }

    /**
     * Fills {@code store} with Pokemon decoded from {@code partyTags} via
     * {@link NPCPartyStore#set(int, Pokemon)}, skipping slots that fail to load.
     *
     * <p>Returns the number of Pokemon successfully loaded.
     * The caller must verify this is positive before wiring the party into {@code pvn()}.
     */
    private static int loadPartyIntoStore(NPCPartyStore store, List<CompoundTag> partyTags, ServerLevel level, UUID ownerId) {
        int loaded = 0;
        for (int i = 0; i < partyTags.size(); i++) {
            try {
                Pokemon pokemon = new Pokemon();
                pokemon.loadFromNBT(level.registryAccess(), partyTags.get(i));
                // Slot index i is kept, so a skipped corrupt slot leaves an empty gap at that
                // index rather than shifting later Pokémon.
                store.set(i, pokemon);
                loaded++;
            } catch (Exception e) {
                MCACobblemonCommon.LOGGER.warn(
                        "[MCA×Cobblemon] Skipping corrupt party slot {} for trainer {}: {}",
                        i, ownerId, e.getMessage());
            }
        }
        return loaded;
    }

    /**
     * Reads the current state of the proxy NPC's {@link NPCPartyStore} and writes it back to
     * the villager's sidemod party store, then derives the villager's {@code trainerLevel}
     * from the <em>average</em> level of all saved party members, clamped to 10–100.
     *
     * <p>Must be called once, at battle end, while both the villager and the proxy NPC are
     * still valid.</p>
     */
    private static void savePartyToVillager(VillagerEntityMCA villager, NPCEntity npc, ServerLevel level) {
        NPCPartyStore partyStore = npc.getParty();
        if (partyStore == null) {
            MCACobblemonCommon.LOGGER.warn("[MCA×Cobblemon] Cannot save party: proxy NPC {} has null store.", npc.getUUID());
            // Returning here leaves the villager's stored party unchanged.
            return;
        }

        List<CompoundTag> updated = new ArrayList<>();
        int totalLevel = 0;
        int count = 0;

        // Empty slots are skipped, so the saved list is compacted in slot order without gaps.
        for (Pokemon pokemon : partyStore) {
            if (pokemon == null) continue;
            try {
                CompoundTag tag = pokemon.saveToNBT(level.registryAccess(), new CompoundTag());
                updated.add(tag);
                totalLevel += pokemon.getLevel();
                count++;
            } catch (Exception e) {
                MCACobblemonCommon.LOGGER.warn(
                        "[MCA×Cobblemon] Failed to serialise party slot during save-back for trainer {}: {}",
                        villager.getUUID(), e.getMessage());
            }
        }

        VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);
        // The store is rebuilt from the new tags before mutation listeners run, so they see the
        // updated party.
        data.replaceParty(updated);
        // Rebuild the live store so other code sees the new Pokémon immediately.
        data.initStore(villager, level.registryAccess());
        DataRegistry.ON_DATA_MUTATED.run();
        // Derive trainerLevel as the party average (10–100 scale).
        if (count > 0) {
            // Rounded average clamped to 10–100. Example: levels 12, 15 and 20 give 47 / 3 =
            // 15.67, which rounds to 16; an average of 5 becomes 10.
            int newTrainerLevel = Math.max(10, Math.min(100, Math.round((float) totalLevel / count)));
            data.setTrainerLevel(newTrainerLevel);
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] Trainer {} new level: {} (party avg from {} Pokémon)",
                    villager.getUUID(), newTrainerLevel, count);
        }

        MCACobblemonCommon.LOGGER.info(
                "[MCA×Cobblemon] Saved {} post-battle Pokémon back to trainer {}.", updated.size(), villager.getUUID());
    }

    /**
     * Awards Experience Points to the trainer's Pokemon for participating in their battle,
     * via {@link Pokemon#addExperience(SidemodExperienceSource, int)}.
     *
     * <p>EXP amount per opponent faced: {@code max(1, baseYield * opponentLevel / 7)}.</p>
     *
     * @param npcActor The NPC {@link BattleActor} whose Pokemon participated in the battle.
     */
    private static void awardExpToTrainer(BattleActor npcActor) {
        for (BattlePokemon battlePokemon : npcActor.getPokemonList()) {
            Set<BattlePokemon> facedOpponents = battlePokemon.getFacedOpponents();
            // A Pokémon that never faced an opponent earns nothing.
            if (facedOpponents == null || facedOpponents.isEmpty()) {
                continue;
            }

            // Deduplicate by identity — each opponent BattlePokemon is a distinct object
            Set<BattlePokemon> uniqueOpponents = Collections.newSetFromMap(new IdentityHashMap<>());
            uniqueOpponents.addAll(facedOpponents);

            int totalExp = 0;
            for (BattlePokemon opponent : uniqueOpponents) {
                try {
                    Pokemon oppPokemon = opponent.getEffectedPokemon();
                    if (oppPokemon == null) continue;

                    int baseExp = oppPokemon.getSpecies().getBaseExperienceYield();
                    int opponentLevel = oppPokemon.getLevel();
                    // Integer division truncates, and the max keeps each opponent worth at least
                    // 1. Example: yield 64 at level 10 gives 640 / 7 = 91; yield 0 still gives 1.
                    totalExp += Math.max(1, baseExp * opponentLevel / 7);
                } catch (Exception e) {
                    MCACobblemonCommon.LOGGER.warn(
                            "[MCA×Cobblemon] Could not calculate EXP from opponent: {}", e.getMessage());
                }
            }

            // Skips Pokémon whose opponents all failed or yielded nothing.
            if (totalExp <= 0) continue;

            try {
                Pokemon original = battlePokemon.getOriginalPokemon();
                if (original == null) continue;
                AddExperienceResult result = original.addExperience(TRAINER_EXP_SOURCE, totalExp);
                MCACobblemonCommon.LOGGER.debug(
                        "[MCA×Cobblemon] Trainer Pokémon {} gained {} EXP (Lv.{} → Lv.{}).",
                        original.getSpecies().getName(),
                        result.getExperienceAdded(),
                        result.getOldLevel(),
                        result.getNewLevel());

                // Trigger any evolvable checks after level-up.
                if (result.getNewLevel() > result.getOldLevel()) {
                    tryEvolve(original);
                }
            } catch (Exception e) {
                MCACobblemonCommon.LOGGER.warn(
                        "[MCA×Cobblemon] Failed to award EXP to trainer Pokémon: {}", e.getMessage());
            }
        }
    }

    /**
     * Tests whether {@code pokemon} meets the conditions for any of its available evolutions
     * (via {@code test()}) and forces the first one that does. Called after a level-up in battle.
     */
    public static void tryEvolve(Pokemon pokemon) {
        try {
            // Evolutions are tried in iteration order, and only the first whose test() passes is
            // forced.
            for (Evolution evolution : pokemon.getEvolutions()) {
                if (evolution.test(pokemon)) {
                    String before = pokemon.getSpecies().getName();
                    evolution.forceEvolve(pokemon);
                    MCACobblemonCommon.LOGGER.info(
                            "[MCA×Cobblemon] Trainer Pokémon evolved: {} → {} (Lv.{})",
                            before,
                            pokemon.getSpecies().getName(),
                            pokemon.getLevel());
                    return; // only one evolution per check
                }
            }
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.warn(
                    "[MCA×Cobblemon] Evolution check failed for {}: {}",
                    pokemon.getSpecies().getName(), e.getMessage());
        }
    }

    /**
     * Returns {@code true} if the player has at least one Pokémon that is not fainted.
     */
    private static boolean playerHasUsablePokemon(ServerPlayer player) {
        try {
            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
            if (party == null) return false;

            for (Pokemon pokemon : party) {
                // Null slots and fainted Pokémon do not count.
                if (pokemon != null && !pokemon.isFainted()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error(
                    "[MCA×Cobblemon] Failed to check usable Pokémon for player {}", player.getUUID(), e);
            // Any failure reading the party is treated as having no usable Pokémon, so the battle
            // is refused.
            return false;
        }
    }

}
