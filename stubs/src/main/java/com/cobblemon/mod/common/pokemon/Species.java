// Stand-in for Cobblemon's Species: a species from the stand-in's data file, with its labels, base
// experience yield, pre-evolution and level evolutions.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.evolution.PreEvolution;

import java.util.Set;

public class Species {

    private final String name;
    private final Set<String> labels;
    private final int baseExperienceYield;
    private final String preEvolution;
    private final Set<Evolution> evolutions;

    public Species(String name, Set<String> labels, int baseExperienceYield, String preEvolution, Set<Evolution> evolutions) {
        this.name = name;
        this.labels = labels;
        this.baseExperienceYield = baseExperienceYield;
        this.preEvolution = preEvolution;
        this.evolutions = evolutions;
    }

    public String getName() { return name; }

    public Set<String> getLabels() { return labels; }

    public int getBaseExperienceYield() { return baseExperienceYield; }

    public PreEvolution getPreEvolution() { return preEvolution == null ? null : new PreEvolution(preEvolution); }

    public Set<Evolution> getEvolutions() { return evolutions; }

    /** A new, healthy Pokémon of this species at the level. */
    public Pokemon create(int level) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(this);
        pokemon.setLevel(level);
        pokemon.heal();
        return pokemon;
    }
}
