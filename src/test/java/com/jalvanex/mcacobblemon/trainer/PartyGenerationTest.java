/*
 * Tests the trainer party generator and its level-scaled policy with fixed random seeds. Each
 * party must keep the size bound and roll every level within 8 of the trainer level. It must leave
 * out legendary, mythical, ultra beast and paradox species. A species may only appear between its
 * pre-evolution's evolution level and its own. The policy's size roll must grow with level, and
 * its species pick must favour base forms low and final forms high. Parties come back as NBT tags,
 * which are loaded into Pokémon for the checks.
 */
package com.jalvanex.mcacobblemon.trainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.requirements.LevelRequirement;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.Test;

/** The rules of the generated trainer parties, over the stand-in's species data. */
class PartyGenerationTest {

    /**
     * An empty RegistryAccess, passed to the generator and to loadFromNBT alike.
     */
    private static final RegistryAccess REGISTRIES = new RegistryAccess() {};

    private static Species species(String name) {
        return PokemonSpecies.INSTANCE.getByName(name);
    }

    /**
     * Gives the lowest level at which the species evolves, or 101 when it has no evolution, so a
     * final form at level 100 still passes level < evolutionLevel. Each evolution's first
     * requirement is cast to LevelRequirement, so the species data must list a level requirement
     * first. Bulbasaur, whose evolution is at 16, gives 16.
     */
    private static int evolutionLevel(Species species) {
        int level = 101;
        for (Evolution evolution : species.getEvolutions()) {
            level = Math.min(level, ((LevelRequirement) evolution.getRequirements().iterator().next()).getMinLevel());
        }
        return level;
    }

    @Test
    void partiesKeepToTheSizeBoundsTheLevelRollAndTheEvolutionGatesWithNoRestrictedSpecies() {
        // A fixed seed makes every roll repeat on the next run.
        RandomSource random = RandomSource.create(7);
        for (int trainerLevel = 10; trainerLevel <= 100; trainerLevel += 5) {
            for (int roll = 0; roll < 40; roll++) {
                List<CompoundTag> party = TrainerPartyGenerator.generateParty(trainerLevel, random, REGISTRIES, UUID.randomUUID(), "Hilda");
                // The size roll's lower bound is 1 at level 10 and rises by 4 over 90 levels. At
                // 55 it is 1 + round(2.0) = 3, and at 100 it is 1 + 4 = 5. Only the upper bound,
                // one above it, is checked here.
                int minSize = 1 + (int) Math.round((trainerLevel - 10) / 90.0 * 4.0);
                assertTrue(party.size() <= minSize + 1, party.size() + " Pokémon at level " + trainerLevel);
                for (CompoundTag tag : party) {
                    Pokemon pokemon = new Pokemon().loadFromNBT(REGISTRIES, tag);
                    Species species = pokemon.getSpecies();
                    int level = pokemon.getLevel();
                    assertTrue(Math.abs(level - trainerLevel) <= 8, level + " rolled for " + trainerLevel);
                    assertFalse(species.getLabels().stream().anyMatch(label ->
                            List.of("legendary", "mythical", "ultra_beast", "paradox").contains(label)), species.getName());
                    // A form with a pre-evolution must be at or above the level its pre-evolution
                    // evolves at, so an Ivysaur below 16 fails.
                    if (species.getPreEvolution() != null) {
                        assertTrue(level >= evolutionLevel(species.getPreEvolution().getSpecies()), species.getName() + " at " + level);
                    }
                    // It must also be below its own evolution level, so no generated Pokémon is
                    // already due to evolve.
                    assertTrue(level < evolutionLevel(species), species.getName() + " at " + level);
                }
            }
        }
    }

    @Test
    void partySizeGrowsWithTheTrainerLevel() {
        RandomSource random = RandomSource.create(3);
        for (int i = 0; i < 50; i++) {
            // The bounds are 1 to 2 at level 10, 3 to 4 at 55 and 5 to 6 at 100, which is the
            // lower bound from the test above plus at most one.
            int low = LevelScaledPartyPolicy.INSTANCE.rollPartySize(10, random);
            int mid = LevelScaledPartyPolicy.INSTANCE.rollPartySize(55, random);
            int high = LevelScaledPartyPolicy.INSTANCE.rollPartySize(100, random);
            assertTrue(low >= 1 && low <= 2 && mid >= 3 && mid <= 4 && high >= 5 && high <= 6, low + " " + mid + " " + high);
        }
    }

    @Test
    void depthWeightsFavourBaseFormsForLowTrainersAndFinalFormsForHighOnes() {
        // One species per depth 0, 1 and 2, so the depth of each pick shows which weight won.
        Map<Integer, List<Species>> byDepth = Map.of(
                0, List.of(species("Bulbasaur")), 1, List.of(species("Ivysaur")), 2, List.of(species("Venusaur")));
        RandomSource random = RandomSource.create(11);
        int[] low = new int[3];
        int[] high = new int[3];
        // With 2000 picks per level, the level-10 weights put about 2000 * 86 / 115 = 1496 picks
        // at depth 0 and 104 at depth 2. The level-100 weights put about 1826 at depth 2 and 87 at
        // depth 0.
        for (int i = 0; i < 2000; i++) {
            // evolutionDepth turns each pick back into 0, 1 or 2, which indexes the counters.
            low[TrainerPartyGenerator.evolutionDepth(LevelScaledPartyPolicy.INSTANCE.selectSpecies(10, byDepth, random).orElseThrow())]++;
            high[TrainerPartyGenerator.evolutionDepth(LevelScaledPartyPolicy.INSTANCE.selectSpecies(100, byDepth, random).orElseThrow())]++;
        }
        // Level 10 weighs the depths 86 / 23 / 6; level 100 weighs them 5 / 5 / 105.
        assertTrue(low[0] > 1300 && low[2] < 200, low[0] + " / " + low[1] + " / " + low[2]);
        // Depth 1 is left unchecked; only the two ends are bounded.
        assertTrue(high[2] > 1700 && high[0] < 200, high[0] + " / " + high[1] + " / " + high[2]);
        // An empty depth is never picked.
        assertEquals(species("Venusaur"), LevelScaledPartyPolicy.INSTANCE.selectSpecies(10,
                Map.of(0, List.of(), 2, List.of(species("Venusaur"))), random).orElseThrow());
    }
}
