/*
 * Checks that sleep heals the party once: on falling asleep, not again when hurt during the same
 * sleep, and again after waking and sleeping. savedParty reads the stored blobs, so each check
 * sees what was written and not only the live Pokémon.
 */
package com.jalvanex.mcacobblemon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.pokemon.Pokemon;

import org.junit.jupiter.api.Test;

/** A villager that goes to sleep heals its party, once a sleep. */
class SleepTest {

    @Test
    void thePartyIsHealedOncePerSleepAndAgainAfterWakingAndSleeping() {
        try (Game game = new Game()) {
            game.run("player Ash 0 64 0", "villager Hilda FRIENDLY 2 64 2");
            Pokemon hurt = Game.pokemon("Tauros", 20);
            hurt.setCurrentHealth(0);
            game.party("Hilda", hurt);

            game.run("sleep Hilda", "tick 20");
            assertFalse(game.savedParty("Hilda").get(0).isFainted());

            // Faints the live Pokémon again and copies it into the blobs while Hilda still sleeps.
            // The next tick must leave it fainted because this sleep has already healed once.
            game.data("Hilda").getLiveStore().get(0).setCurrentHealth(0);
            game.data("Hilda").syncStoreToBlobs(game.level().registryAccess());
            game.run("tick 20");
            assertTrue(game.savedParty("Hilda").get(0).isFainted());

            game.run("wake Hilda", "tick 20", "sleep Hilda", "tick 20");
            assertFalse(game.savedParty("Hilda").get(0).isFainted());
        }
    }
}
