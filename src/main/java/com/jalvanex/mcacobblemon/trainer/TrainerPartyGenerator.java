package com.jalvanex.mcacobblemon.trainer;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.requirements.LevelRequirement;
import com.jalvanex.mcacobblemon.MCACobblemonCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

/**
 * Generates randomised party NBT for trainer villagers.
 *
 * <h3>Selection strategy</h3>
 * <ol>
 *   <li>Build a map of evolution depth → list of {@link Species} from
 *       {@link PokemonSpecies#getImplemented()}, excluding restricted labels
 *       (legendary, mythical, ultra_beast, paradox).</li>
 *   <li>Roll a party size via the provided {@link PartySelectionPolicy}.</li>
 *   <li>For each slot, delegate species selection to the provided
 *       {@link PartySelectionPolicy}.</li>
 *   <li>Roll a Pokémon level via {@link #rollLevel}: a random offset of ±{@value
 *       #LEVEL_VARIANCE} around {@code trainerLevel}, clamped to 1–100.</li>
 *   <li>Check the evolution-level gate: skip the species if the rolled level is
 *       too low to have evolved, or too high to not have yet become a later stage.</li>
 *   <li>Create the Pokémon with {@link Species#create(int)} and serialise to
 *       {@link CompoundTag} via {@code saveToNBT}.</li>
 * </ol>
 *
 * @see LevelScaledPartyPolicy for the default level-scaled policy.
 */
public final class TrainerPartyGenerator {

    /** Maximum level variance around the trainer's level when rolling individual Pokémon. */
    private static final int LEVEL_VARIANCE = 8;

    private TrainerPartyGenerator() {}

    /** Minimum Pokémon level — never go below 1. */
    private static final int MIN_POKEMON_LEVEL = 1;

    /** Maximum Pokémon level — never exceed 100. */
    private static final int MAX_POKEMON_LEVEL = 100;

    /**
     * Species labels that are excluded from all trainer-generated parties.
     * Checked when building the species map via the species' label set.
     */
    private static final Set<String> RESTRICTED_LABELS = Set.of(
            "legendary", "mythical", "ultra_beast", "ultra-beast", "paradox"
    );

    // -------------------------------------------------------------------------
    //  Public API
    // -------------------------------------------------------------------------

    /**
     * Generates a randomised party using the default {@link LevelScaledPartyPolicy}.
     *
     * @param trainerLevel  the villager's trainer level.
     * @param random        RNG source.
     * @param registryAccess server registry for NBT namespace resolution.
     * @param ownerUUID     UUID of the villager owning this party (set as OT).
     * @param ownerName     display name of the owner (written as OT name).
     * @return a list of serialised {@link CompoundTag} Pokémon entries; empty on failure.
     */
    public static List<CompoundTag> generateParty(
            int trainerLevel,
            RandomSource random,
            RegistryAccess registryAccess,
            UUID ownerUUID,
            String ownerName
    ) {
        // Same as the policy overload, using the default level-scaled policy.
        return generateParty(trainerLevel, random, registryAccess, LevelScaledPartyPolicy.INSTANCE, ownerUUID, ownerName);
    }

    /**
     * Generates a randomised party using a custom {@link PartySelectionPolicy}.
     *
     * @param trainerLevel  the villager's trainer level.
     * @param random        RNG source.
     * @param registryAccess server registry for NBT namespace resolution.
     * @param policy        policy that decides which species to include at each slot.
     * @param ownerUUID     UUID of the villager owning this party (set as OT).
     * @param ownerName     display name of the owner (written as OT name).
     * @return a list of serialised {@link CompoundTag} Pokémon entries; empty on failure.
     */
    public static List<CompoundTag> generateParty(
            int trainerLevel,
            RandomSource random,
            RegistryAccess registryAccess,
            PartySelectionPolicy policy,
            UUID ownerUUID,
            String ownerName
    ) {
        // Build the evolution-depth → species mapping
        Map<Integer, List<Species>> speciesByStage = buildSpeciesMap();
        // Without any base-stage species the policy is never consulted, and an empty party is
        // returned.
        if (speciesByStage.isEmpty() || !speciesByStage.containsKey(0)) {
            MCACobblemonCommon.LOGGER.warn("[MCA×Cobblemon] TrainerPartyGenerator: no eligible species found — is Cobblemon loaded correctly?");
            return List.of();
        }

        // The policy must return a non-negative size; a negative one makes the ArrayList
        // constructor throw here, outside any try.
        int partySize = policy.rollPartySize(trainerLevel, random);
        List<CompoundTag> party = new ArrayList<>(partySize);

        // Skipped slots are not retried, so the party can come out smaller than partySize, or even
        // empty.
        for (int slot = 0; slot < partySize; slot++) {
            Optional<Species> maybe = policy.selectSpecies(trainerLevel, speciesByStage, random);
            if (maybe.isEmpty()) {
                MCACobblemonCommon.LOGGER.debug("[MCA×Cobblemon] TrainerPartyGenerator: policy returned empty for slot {}, skipping.", slot);
                continue;
            }

            Species species = maybe.get();
            try {
                int level = rollLevel(trainerLevel, random);
                // Evolution-level gate: skip this Pokémon if the rolled level means it
                // should not have appeared at this stage of evolution.
                int minRequired = minEvolutionLevel(species);
                // For example, a rolled level of 12 against a stage that needs level 16 skips the
                // slot.
                if (level < minRequired) {
                    MCACobblemonCommon.LOGGER.debug(
                            "[MCA×Cobblemon] TrainerPartyGenerator: skipping {} Lv.{} — below min evolution level {}",
                            species.getName(), level, minRequired);
                    continue;
                }
                // If the minimum level is higher than this maximum, the species can never be
                // created at any level.
                int maxAllowed = maxLevelBeforeEvolution(species);
                // For example, a species that evolves at 16 has a maximum of 15, so a rolled level
                // of 20 skips the slot.
                if (level > maxAllowed) {
                    MCACobblemonCommon.LOGGER.debug(
                            "[MCA×Cobblemon] TrainerPartyGenerator: skipping {} Lv.{} — above max pre-evolution level {}",
                            species.getName(), level, maxAllowed);
                    continue;
                }
                Pokemon pokemon = species.create(level);
                pokemon.setOriginalTrainer(ownerUUID);
                pokemon.setOriginalTrainerName(ownerName);
                // Each slot is saved into its own new tag, so the party entries never share a
                // CompoundTag.
                CompoundTag nbt = pokemon.saveToNBT(registryAccess, new CompoundTag());
                party.add(nbt);
                MCACobblemonCommon.LOGGER.debug(
                        "[MCA×Cobblemon] TrainerPartyGenerator: slot {} → {} Lv.{}",
                        slot, species.getName(), level);
            } catch (Exception e) {
                // Only the message is logged, without a stack trace, and the slot is left out of
                // the party.
                MCACobblemonCommon.LOGGER.warn(
                        "[MCA×Cobblemon] TrainerPartyGenerator: failed to create {} for slot {}: {}",
                        species.getName(), slot, e.getMessage());
            }
        }

        return party;
    }

    // -------------------------------------------------------------------------
    //  Internal helpers
    // -------------------------------------------------------------------------

    /**
     * Builds a map of evolution depth → eligible species list.
     *
     * <p>Depth is determined by following {@link Species#getPreEvolution()}
     * up to 2 levels.  The map is rebuilt on every call —
     * callers should invoke once per party generation.
     */
    static Map<Integer, List<Species>> buildSpeciesMap() {
        // If enumeration fails partway, the partially filled map is still shuffled and returned.
        Map<Integer, List<Species>> map = new HashMap<>();
        try {
            // Access PokemonSpecies registry at runtime.
            for (Species s : PokemonSpecies.INSTANCE.getImplemented()) {
                if (isRestricted(s)) {
                    continue;
                }
                int depth = evolutionDepth(s);
                map.computeIfAbsent(depth, k -> new ArrayList<>()).add(s);
            }
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error("[MCA×Cobblemon] TrainerPartyGenerator: failed to enumerate species", e);
        }
        // Shuffle each bucket so random selection has variety.
        map.values().forEach(Collections::shuffle);
        return map;
    }

    /**
     * Returns 0 for base-stage Pokémon, 1 for first evolution, 2 for second evolution.
     * Pre-evolution chains deeper than 2 stages are clamped to depth 2.
     */
    static int evolutionDepth(Species species) {
        int depth = 0;
        try {
            var preEvo = species.getPreEvolution();
            // Each step counts one pre-evolution link, and the loop stops after 3 steps. A species
            // with one pre-evolution that itself has none gets depth 1.
            while (preEvo != null && depth < 3) {
                depth++;
                preEvo = preEvo.getSpecies().getPreEvolution();
            }
        } catch (Exception ignored) { }
        // Deeper chains are clamped to 2. If an exception stops the walk, the depth counted so far
        // is kept.
        return Math.min(depth, 2);
    }

    /**
     * Rolls a Pokémon level as {@code trainerLevel ± rand(LEVEL_VARIANCE)}, clamped
     * to [{@link #MIN_POKEMON_LEVEL}, {@link #MAX_POKEMON_LEVEL}].
     */
    static int rollLevel(int trainerLevel, RandomSource random) {
        // nextInt(17) gives 0..16, so the offset is -8..+8. For example, trainer level 5 with
        // offset -8 gives -3, which is clamped to 1, and 98 + 8 = 106 is clamped to 100.
        int offset = random.nextInt(LEVEL_VARIANCE * 2 + 1) - LEVEL_VARIANCE;
        return Math.max(MIN_POKEMON_LEVEL, Math.min(MAX_POKEMON_LEVEL, trainerLevel + offset));
    }

    /**
     * Returns the minimum level required before {@code species} can exist
     * (i.e. the evolution level of this stage, or 1 for base forms).
     * Scans the pre-evolution's evolutions for level requirements.
     */
    private static int minEvolutionLevel(Species species) {
        try {
            var preEvo = species.getPreEvolution();
            if (preEvo == null) return MIN_POKEMON_LEVEL; // base form — always allowed
            // pre-evolution's evolution list tells us which stage this is
            int highestMin = MIN_POKEMON_LEVEL;
            // Only the evolutions of the pre-evolution that lead to this species are scanned.
            // Branches at 20 and 30 give 20 and 30.
            for (var evo : preEvo.getSpecies().getEvolutions()) {
                String result = evo.getResult().getSpecies();
                if (result == null || PokemonSpecies.INSTANCE.getByName(result) != species) continue;
                for (var req : evo.getRequirements()) {
                    if (req instanceof LevelRequirement lr) {
                        highestMin = Math.max(highestMin, lr.getMinLevel());
                    }
                }
            }
            return highestMin;
        } catch (Exception ignored) { return MIN_POKEMON_LEVEL; }
    }

    /**
     * Returns the maximum level before {@code species} must evolve into its next stage.
     * Returns 100 if the species has no level-based evolutions.
     */
    private static int maxLevelBeforeEvolution(Species species) {
        try {
            int lowestNextReq = MAX_POKEMON_LEVEL;
            for (var evo : species.getEvolutions()) {
                for (var req : evo.getRequirements()) {
                    if (req instanceof LevelRequirement lr) {
                        // A requirement of 36 gives a maximum of 35. A requirement of 1 gives 0,
                        // so every rolled level is above it and the species is always skipped.
                        lowestNextReq = Math.min(lowestNextReq, lr.getMinLevel() - 1);
                    }
                }
            }
            return lowestNextReq;
        } catch (Exception ignored) { return MAX_POKEMON_LEVEL; }
    }

    /**
     * Any exception while reading the labels counts as not restricted, so the species stays
     * eligible.
     */
    private static boolean isRestricted(Species species) {
        try {
            var labels = species.getLabels();
            // A species with no label set is never restricted.
            if (labels == null) return false;
            for (String label : labels) {
                // Lower-casing with Locale.ROOT keeps the match independent of case and of the
                // default locale. Both "ultra_beast" and "ultra-beast" are listed.
                if (RESTRICTED_LABELS.contains(label.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        } catch (Exception ignored) { }
        return false;
    }
}
