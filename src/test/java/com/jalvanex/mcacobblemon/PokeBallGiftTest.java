/*
 * Follows one Poké Ball from a player's gift to a catch, with a party limit of one. The gift
 * leaves the villager's inventory and counts as pending. Ticks then pick the nearest wild Pokémon
 * as the target, and the villager walks to it and catches it. A second ball is refused once the
 * party is full. Trainer rolls are off, so Hilda starts with no party and becomes a trainer only
 * through the catch.
 */
package com.jalvanex.mcacobblemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.jalvanex.mcacobblemon.data.VillagerPokemonData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A Poké Ball given to a villager ends in a catch, until its party is full. */
class PokeBallGiftTest {

    @BeforeAll
    static void config() {
        // maxPartySize 1 lets a single catch fill the party, which the refusal at the end needs.
        // trainerChance 0 keeps the join from rolling a party for Hilda.
        Game.config("{\"trainerChance\": 0, \"maxPartySize\": 1}");
    }

    @Test
    void aGivenBallIsSpentOnTheNearestWildPokemonWhichIsWalkedToAndCaughtThenAFullPartyRefuses() {
        try (Game game = new Game()) {
            // Hilda stands at x=0, so Tauros at x=20 is 20 blocks away and Rattata at x=40 is 40
            // blocks away; Tauros is the nearest.
            game.run("player Ash 0 64 0", "villager Hilda CRABBY 0 64 2", "wild Tauros 30 20 64 2", "wild Rattata 5 40 64 2");
            List<String> gift = game.run("give Hilda cobblemon:poke_ball");
            assertTrue(gift.contains("bubble Hilda: A Poké Ball. Hmph. Thanks, I guess."), gift.toString());
            assertTrue(game.villager("Hilda").getInventory().getItem(0).isEmpty());
            VillagerPokemonData data = game.data("Hilda");
            assertEquals(1, data.getPendingPokeballCount());

            game.run("tick 20");
            assertEquals(game.find(PokemonEntity.class, "Tauros").getUUID(), data.getTargetUUID().orElseThrow());
            // One pass a second until the catch; the pass that catches spends the ball.
            List<String> walk = new ArrayList<>();
            // Stops after ten passes or as soon as Tauros is gone, and collects every output line
            // on the way.
            for (int pass = 0; pass < 10 && game.find(PokemonEntity.class, "Tauros") != null; pass++) walk.addAll(game.run("tick 20"));
            assertTrue(walk.stream().anyMatch(line -> line.startsWith("bubble Hilda: ") && line.contains("Tauros")), walk.toString());
            // Hilda starts at x=0 and Tauros is at x=20, so an x past 10 shows she walked toward
            // it rather than catching from where she stood.
            assertTrue(game.villager("Hilda").getX() > 10, "Hilda stayed at " + game.villager("Hilda").getX());
            assertNull(game.find(PokemonEntity.class, "Tauros"));
            assertEquals("Tauros", game.savedParty("Hilda").get(0).getSpecies().getName());
            assertEquals(0, data.getPendingPokeballCount());
            assertTrue(data.isTrainer());
            // The trainer level is taken from the caught Tauros, which was spawned at 30.
            assertEquals(30, data.getTrainerLevel());

            // A Great Ball carries the same poke_balls tag, so it takes the same path and is
            // refused. The 200 ticks give the tick work time to act, and the pending count must
            // stay 0.
            List<String> refused = game.run("give Hilda cobblemon:great_ball", "tick 200");
            assertTrue(refused.contains("chat Ash: Hilda already has a full party and politely declined the Poké Ball!"), refused.toString());
            assertTrue(refused.stream().anyMatch(line -> line.startsWith("bubble Hilda: ")), refused.toString());
            assertEquals(0, data.getPendingPokeballCount());
            assertEquals(1, data.partySize());
        }
    }
}
