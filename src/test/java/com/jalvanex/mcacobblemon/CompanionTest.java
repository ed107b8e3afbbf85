/*
 * Runs one villager through a full companion cycle on the `Game` server with a send-out chance of
 * 100. It checks that the villager sends out its only healthy Pokémon, that the companion follows
 * it, and that the companion is recalled after the default 1200 ticks. It also checks that the
 * party is saved unchanged and that the default 600-tick cooldown holds before the next send-out.
 */
package com.jalvanex.mcacobblemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.jalvanex.mcacobblemon.data.VillagerPokemonData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A villager with a party sends out a companion that follows it, and recalls it in time. */
class CompanionTest {

    @BeforeAll
    static void config() {
        Game.config("{\"sendOutChance\": 100}");
    }

    @Test
    void aHealthyPokemonIsSentOutFollowsAndIsRecalledAfterItsDurationThenTheCooldownHolds() {
        try (Game game = new Game()) {
            game.run("player Ash 0 64 0", "villager Hilda FRIENDLY 2 64 2");
            List<Pokemon> party = new ArrayList<>();
            for (String species : List.of("Bulbasaur", "Charmander", "Squirtle", "Rattata", "Tauros")) {
                party.add(Game.pokemon(species, 20));
                // Every Pokémon except Tauros has 0 health, so Tauros, in the fifth slot (index
                // 4), is the only one that can be sent out.
                party.getLast().setCurrentHealth(species.equals("Tauros") ? 50 : 0);
            }
            game.party("Hilda", party.toArray(Pokemon[]::new));
            VillagerPokemonData data = game.data("Hilda");

            List<String> out = game.run("tick 21");
            PokemonEntity companion = game.find(PokemonEntity.class, "Tauros");
            assertEquals(companion.getUUID(), data.getSentOutEntityUUID().orElseThrow());
            assertEquals(4, data.getSentOutSlotIndex());
            assertEquals(1, game.level().getEntitiesOfClass(PokemonEntity.class, null).size());
            assertTrue(out.stream().anyMatch(line -> line.startsWith("bubble Hilda: ") && line.contains("Tauros")), out.toString());

            // Moves the villager 12 blocks away; within 60 ticks the companion must be within 4
            // blocks of it.
            game.run("tp Hilda 14 64 2", "tick 60");
            assertTrue(companion.distanceToSqr(game.villager("Hilda")) < 4.0 * 4.0, "the companion stayed behind");

            // Brings the ticks run to 21 + 60 + 1180 = 1261, enough for the 1200-tick duration to
            // run out.
            game.run("tick 1180");
            assertTrue(!companion.isAlive() && data.getSentOutEntityUUID().isEmpty(), "not recalled after 1200 ticks");
            // Takes the 600-tick cooldown back off the next send-out time to get the recall time.
            long recalledAt = data.getNextSendOutGameTime() - 600;
            assertTrue(recalledAt > 1200 && recalledAt <= 1261, "recalled at " + recalledAt);
            assertEquals(List.of("Bulbasaur", "Charmander", "Squirtle", "Rattata", "Tauros"), game.savedParty("Hilda").stream().map(p -> p.getSpecies().getName()).toList());

            // At 1761 ticks the cooldown has not run out, since the recall came after 1200 and the
            // next send-out is therefore after 1800.
            game.run("tick 500");
            assertTrue(data.getSentOutEntityUUID().isEmpty(), "sent out again during the cooldown");
            // At 1911 ticks the cooldown has run out, since the recall came no later than 1261 and
            // the next send-out is therefore no later than 1861.
            game.run("tick 150");
            assertTrue(data.getSentOutEntityUUID().isPresent(), "not sent out after the cooldown");
        }
    }
}
