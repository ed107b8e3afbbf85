// Stand-in for Cobblemon's EvolutionRequirement: one condition of an evolution.
package com.cobblemon.mod.common.api.pokemon.evolution.requirement;

import com.cobblemon.mod.common.pokemon.Pokemon;

public interface EvolutionRequirement {

    boolean check(Pokemon pokemon);
}
