// Stand-in for Cobblemon's LevelRequirement: an evolution that needs a minimum level.
package com.cobblemon.mod.common.pokemon.requirements;

import com.cobblemon.mod.common.api.pokemon.evolution.requirement.EvolutionRequirement;
import com.cobblemon.mod.common.pokemon.Pokemon;

public class LevelRequirement implements EvolutionRequirement {

    private final int minLevel;

    public LevelRequirement(int minLevel) {
        this.minLevel = minLevel;
    }

    public int getMinLevel() { return minLevel; }

    @Override
    public boolean check(Pokemon pokemon) {
        // No upper level bound here, unlike Cobblemon's maxLevel.
        return pokemon.getLevel() >= minLevel;
    }
}
