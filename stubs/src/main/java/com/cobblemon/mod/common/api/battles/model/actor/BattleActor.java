// Stand-in for Cobblemon's BattleActor: one side of a battle, a player or an NPC, with its Pokémon.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

public class BattleActor {

    private final UUID uuid;
    private final List<BattlePokemon> pokemonList;

    public BattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        this.pokemonList = pokemonList;
    }

    public UUID getUuid() { return uuid; }

    public List<BattlePokemon> getPokemonList() { return pokemonList; }
}
