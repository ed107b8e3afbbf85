// Stand-in for Cobblemon's Evolution: the species a Pokémon becomes once its requirements are met.
package com.cobblemon.mod.common.api.pokemon.evolution;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.evolution.requirement.EvolutionRequirement;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Set;

public class Evolution {

    private final String result;
    private final Set<EvolutionRequirement> requirements;

    public Evolution(String result, Set<EvolutionRequirement> requirements) {
        this.result = result;
        this.requirements = requirements;
    }

    public PokemonProperties getResult() { return new PokemonProperties(result); }

    public Set<EvolutionRequirement> getRequirements() { return requirements; }

    public boolean test(Pokemon pokemon) {
        return requirements.stream().allMatch(requirement -> requirement.check(pokemon));
    }

    public void forceEvolve(Pokemon pokemon) {
        // Only the species changes here, found by name; Cobblemon applies the whole result to the
        // Pokémon.
        pokemon.setSpecies(PokemonSpecies.INSTANCE.getByName(result));
    }
}
