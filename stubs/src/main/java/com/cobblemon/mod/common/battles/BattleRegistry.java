// Stand-in for Cobblemon's BattleRegistry: the battles under way; closing one ends it and runs its end
// handlers.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.server.level.ServerPlayer;

public final class BattleRegistry {

    private static final List<PokemonBattle> BATTLES = new ArrayList<>();

    private BattleRegistry() {}

    public static void startBattle(PokemonBattle battle) {
        BATTLES.add(battle);
    }

    public static PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) {
        return BATTLES.stream().filter(battle -> battle.getActor(player.getUUID()) != null).findFirst().orElse(null);
    }

    public static PokemonBattle getBattleByPokemon(Pokemon pokemon) {
        for (PokemonBattle battle : BATTLES) {
            for (BattleActor actor : battle.getActors()) {
                if (actor.getPokemonList().stream().anyMatch(p -> p.getEffectedPokemon() == pokemon)) return battle;
            }
        }
        return null;
    }

    public static void closeBattle(PokemonBattle battle) {
        if (!BATTLES.remove(battle)) return;
        for (Function1<PokemonBattle, Unit> handler : List.copyOf(battle.getOnEndHandlers())) handler.invoke(battle);
    }
}
