/*
 * Starts a server through `Game` and checks what the mod removes and what it keeps. A villager
 * killed for good loses its companion, while one unloaded by a restart keeps it. A hidden, frozen
 * NPC with render scale 0 that loads outside a battle is discarded. A battle that runs past 72000
 * ticks, an hour at 20 ticks a second, is ended by a watchdog that frees the villager and removes
 * the proxy NPC.
 */
package com.jalvanex.mcacobblemon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.jalvanex.mcacobblemon.data.VillagerPokemonData;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What is left behind is cleaned up: companions, orphan proxies and battles that never end. */
class CleanupTest {

    @BeforeAll
    static void config() {
        // With a send-out chance of 100, each pass that is allowed to send out does so, so both
        // villagers have companions after the first ticks.
        Game.config("{\"sendOutChance\": 100}");
    }

    @Test
    void aVillagerRemovedForGoodTakesItsCompanionAndOneUnloadedWithItsChunkDoesNot() {
        try (Game game = new Game()) {
            game.run("player Ash 0 64 0", "villager Hilda FRIENDLY 2 64 2", "villager Bob CRABBY -2 64 2");
            game.party("Hilda", Game.pokemon("Tauros", 20));
            game.party("Bob", Game.pokemon("Rattata", 5));
            game.run("tick 21");
            VillagerPokemonData hilda = game.data("Hilda");
            UUID hildasCompanion = hilda.getSentOutEntityUUID().orElseThrow();
            UUID bobsCompanion = game.data("Bob").getSentOutEntityUUID().orElseThrow();

            game.run("kill Hilda");
            // Killing the villager must both remove the companion entity and clear the saved UUID.
            assertTrue(game.level().getEntity(hildasCompanion) == null && hilda.getSentOutEntityUUID().isEmpty());

            // The restart unloads and reloads the world; Bob's companion and the UUID that points
            // to it must both survive it.
            game.run("restart");
            assertNotNull(game.level().getEntity(bobsCompanion));
            assertTrue(game.data("Bob").getSentOutEntityUUID().isPresent());
        }
    }

    @Test
    void anInvisibleFrozenUnscaledNpcThatLoadsOutsideABattleIsDiscarded() {
        try (Game game = new Game()) {
            NPCEntity orphan = CobblemonEntities.NPC.create(game.level());
            orphan.setInvisible(true);
            orphan.setNoAi(true);
            // Differs from `shown` only in its render scale of 0, and only this NPC is expected to
            // be discarded.
            orphan.setRenderScale(0.0F);
            NPCEntity shown = CobblemonEntities.NPC.create(game.level());
            shown.setInvisible(true);
            shown.setNoAi(true);
            game.level().addFreshEntity(orphan);
            game.level().addFreshEntity(shown);
            game.run("tick 1");
            assertFalse(orphan.isAlive());
            assertTrue(shown.isAlive());
        }
    }

    @Test
    void theWatchdogFreesAVillagerWhoseBattleOutlastsAnHour() {
        try (Game game = new Game()) {
            game.run("player Ash 0 64 0", "pokegive Ash Charizard 60", "villager Tom FRIENDLY 2 64 2", "tick 5");
            game.party("Tom", Game.pokemon("Tauros", 20));
            game.data("Tom").setTrainer(true);
            game.run("talk Ash Tom pokemon_battle");
            // Takes the first NPC in the level as the battle's proxy.
            NPCEntity proxy = game.level().getEntitiesOfClass(NPCEntity.class, null).get(0);

            // After exactly 72000 ticks the battle is still running.
            game.run("tick 72000");
            assertTrue(game.data("Tom").isBattling() && proxy.isAlive());
            game.run("tick 20");
            // Within 20 more ticks the watchdog must clear the battle flag, turn the villager's AI
            // back on and remove the proxy.
            assertFalse(game.data("Tom").isBattling() || game.villager("Tom").isNoAi() || proxy.isAlive());
        }
    }
}
