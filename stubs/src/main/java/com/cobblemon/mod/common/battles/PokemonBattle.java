// Stand-in for Cobblemon's PokemonBattle: the actors of a battle and the handlers that run at its end.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class PokemonBattle {

    private final List<BattleActor> actors;
    private final List<Function1<PokemonBattle, Unit>> onEndHandlers = new ArrayList<>();

    public PokemonBattle(List<BattleActor> actors) {
        this.actors = actors;
    }

    public List<BattleActor> getActors() { return actors; }

    public BattleActor getActor(UUID uuid) {
        return actors.stream().filter(actor -> actor.getUuid().equals(uuid)).findFirst().orElse(null);
    }

    public List<Function1<PokemonBattle, Unit>> getOnEndHandlers() { return onEndHandlers; }
}
