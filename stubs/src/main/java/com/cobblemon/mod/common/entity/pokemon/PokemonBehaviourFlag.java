// Stand-in for Cobblemon's PokemonBehaviourFlag: a behaviour that a Pokémon entity shows.
package com.cobblemon.mod.common.entity.pokemon;

public enum PokemonBehaviourFlag { EXCITED }
