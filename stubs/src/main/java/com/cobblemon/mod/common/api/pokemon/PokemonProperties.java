// Stand-in for Cobblemon's PokemonProperties: what an evolution makes, here only its species name.
package com.cobblemon.mod.common.api.pokemon;

public class PokemonProperties {

    private final String species;

    public PokemonProperties(String species) {
        this.species = species;
    }

    public String getSpecies() { return species; }
}
