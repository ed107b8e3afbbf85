package com.jalvanex.mcacobblemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The values in the config file are the ones the mod uses. */
class ConfigTest {

    @BeforeAll
    static void config() {
        Game.config("{\"trainerChance\": 100, \"enabled\": false}");
    }

    @Test
    void trainerChanceAndEnabledComeFromTheFile() {
        try (Game game = new Game()) {
            game.run("player Ash 0 64 0");
            for (String name : List.of("Ann", "Ben", "Cid", "Dee", "Eli")) {
                game.run("villager " + name + " FRIENDLY 3 64 3");
                // A villager rolled as a trainer gets a level, even where its generated party comes
                // out empty and it stays a civilian; at 25% some of these five would roll civilian.
                assertTrue(game.data(name).getTrainerLevel() >= 10, name + " did not roll as a trainer");
            }
            // With the mod disabled, a given ball is queued but no tick ever goes after the Pokémon.
            game.run("wild Tauros 5 6 64 3", "give Ann cobblemon:poke_ball", "tick 200");
            assertEquals(1, game.data("Ann").getPendingPokeballCount());
            assertTrue(game.data("Ann").getTargetUUID().isEmpty());
            assertNotNull(game.find(com.cobblemon.mod.common.entity.pokemon.PokemonEntity.class, "Tauros"));
        }
    }
}
