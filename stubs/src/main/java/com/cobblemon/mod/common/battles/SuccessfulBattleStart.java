// Stand-in for Cobblemon's SuccessfulBattleStart: the battle that started.
package com.cobblemon.mod.common.battles;

public class SuccessfulBattleStart implements BattleStartResult {

    private final PokemonBattle battle;

    public SuccessfulBattleStart(PokemonBattle battle) {
        this.battle = battle;
    }

    public PokemonBattle getBattle() { return battle; }
}
