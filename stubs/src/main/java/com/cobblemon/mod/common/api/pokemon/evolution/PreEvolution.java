// Stand-in for Cobblemon's PreEvolution: the species that a species evolves from.
package com.cobblemon.mod.common.api.pokemon.evolution;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;

public class PreEvolution {

    private final String species;

    public PreEvolution(String species) {
        this.species = species;
    }

    public Species getSpecies() {
        return PokemonSpecies.INSTANCE.getByName(species);
    }
}
