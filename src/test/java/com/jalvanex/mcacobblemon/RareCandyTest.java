/*
 * Three cases of Rare Candy given to a trainer villager. First, it raises one Pokémon below level
 * 100 by a level and lets it evolve. Second, it is used up with no message when every Pokémon is
 * at 100. Third, it still lands on a sent-out companion's slot after a restart and a recall.
 * sendOutChance 100 makes every send-out roll succeed, which the third case relies on.
 */
package com.jalvanex.mcacobblemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rare Candy given to a villager raises one of its Pokémon by a level. */
class RareCandyTest {

    @BeforeAll
    static void config() {
        Game.config("{\"sendOutChance\": 100}");
    }

    @Test
    void candyRaisesOneEligiblePokemonWhichEvolvesAtItsLevelAndTheTrainerLevelFollows() {
        try (Game game = new Game()) {
            game.run("player Ash 0 64 0", "villager Hilda FRIENDLY 2 64 2");
            // Bulbasaur at 15 is the only Pokémon below 100, so it must be the one the candy
            // picks. Reaching 16 turns it into Ivysaur, as checked below.
            game.party("Hilda", Game.pokemon("Bulbasaur", 15), Game.pokemon("Tauros", 100));
            game.data("Hilda").setTrainer(true);

            List<String> out = game.run("give Hilda cobblemon:rare_candy");
            assertEquals(List.of("chat Ash: Hilda used the Rare Candy on their Bulbasaur! (Lv.15 → Lv.16)"), out);
            assertTrue(game.villager("Hilda").getInventory().getItem(0).isEmpty());
            List<Pokemon> party = game.savedParty("Hilda");
            assertEquals("Ivysaur", party.get(0).getSpecies().getName());
            assertEquals(16, party.get(0).getLevel());
            assertEquals(100, party.get(1).getLevel());
            // 58 matches the mean of the party levels after the candy: (16 + 100) / 2 = 58.
            assertEquals(58, game.data("Hilda").getTrainerLevel());
        }
    }

    @Test
    void candyForAPartyAllAtLevel100IsSpentForNothing() {
        try (Game game = new Game()) {
            game.run("player Ash 0 64 0", "villager Hilda FRIENDLY 2 64 2");
            game.party("Hilda", Game.pokemon("Tauros", 100));
            game.data("Hilda").setTrainer(true);
            game.data("Hilda").setTrainerLevel(100);

            // An empty list means no chat line at all, yet the next check shows the candy was
            // still taken.
            assertEquals(List.of(), game.run("give Hilda cobblemon:rare_candy"));
            assertTrue(game.villager("Hilda").getInventory().getItem(0).isEmpty());
            assertEquals(100, game.savedParty("Hilda").get(0).getLevel());
        }
    }

    @Test
    void candyForTheSlotOfACompanionReconnectedAfterARestartOutlivesItsRecall() {
        try (Game game = new Game()) {
            game.run("player Ash 0 64 0", "villager Hilda FRIENDLY 2 64 2");
            game.party("Hilda", Game.pokemon("Tauros", 20));
            // Tick 21 gets past the first second so Tauros can be sent out, and the restart cuts
            // that off. The next 20 ticks reconnect the companion, and the candy is given while it
            // is out. Then 1300 ticks outlast the default 1200-tick send-out. Level 21 afterwards
            // shows the recall kept the candy's level.
            game.run("tick 21", "restart", "tick 20", "give Hilda cobblemon:rare_candy", "tick 1300");
            assertEquals(21, game.savedParty("Hilda").get(0).getLevel());
        }
    }
}
