// Stand-in for Cobblemon's BattlePokemon: a party Pokémon in a battle, and the opponents it has faced.
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.HashSet;
import java.util.Set;

public class BattlePokemon {

    private final Pokemon originalPokemon;
    private final Set<BattlePokemon> facedOpponents = new HashSet<>();

    /** The battle uses the party's own Pokémon, not copies, so the original is also the one affected. */
    public BattlePokemon(Pokemon originalPokemon) {
        this.originalPokemon = originalPokemon;
    }

    public Pokemon getOriginalPokemon() { return originalPokemon; }

    public Pokemon getEffectedPokemon() { return originalPokemon; }

    public Set<BattlePokemon> getFacedOpponents() { return facedOpponents; }
}
