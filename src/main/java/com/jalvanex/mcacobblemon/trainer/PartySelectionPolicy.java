package com.jalvanex.mcacobblemon.trainer;

import com.cobblemon.mod.common.pokemon.Species;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.util.RandomSource;

/**
 * Abstraction over the partition-sampling policy that turns a species map keyed
 * by depth into an actual party roll.
 *
 * <p>Implementations are responsible for both depth-bucket selection and the
 * party size that gets rolled around that selection.
 */
public interface PartySelectionPolicy {

    /**
     * Pick a species from one of the depth buckets. The policy decides which depth
     * bucket is consulted, with what weight, and how to sample inside that bucket.
     *
     * @param trainerLevel  level of the trainer
     * @param speciesByDepth available species per depth
     * @param random        random source for the roll
     * @return selected species, or {@link Optional#empty()} if nothing could be selected
     */
    Optional<Species> selectSpecies(
        int trainerLevel,
        Map<Integer, List<Species>> speciesByDepth,
        RandomSource random);

    /**
     * Roll the party size for a trainer of the given level.
     */
    int rollPartySize(int trainerLevel, RandomSource random);
}
