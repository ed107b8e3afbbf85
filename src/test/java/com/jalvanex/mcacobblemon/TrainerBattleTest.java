/*
 * Runs a player against a trainer villager through the whole battle path. It covers three
 * refusals: the player has no usable Pokémon, the villager is busy, or the player is already
 * battling. It then checks the hidden proxy NPC made for the villager. Last comes the exitbattle
 * command, which removes the proxy, unfreezes the villager and writes the battle's experience into
 * its saved party. A second test checks the command's refusals for the console and for a player
 * who is not battling.
 */
package com.jalvanex.mcacobblemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.jalvanex.mcacobblemon.data.VillagerPokemonData;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A player battles a trainer villager through a hidden proxy NPC, and /mcacobblemon exitbattle ends it. */
class TrainerBattleTest {

    @Test
    void aBattleIsRefusedOrStartedWithAHiddenProxyAndEndsWithExpWrittenBackToTheVillager() {
        try (Game game = new Game()) {
            // Misty's Squirtle is set up so that she has no Pokémon able to battle, which the
            // first refusal below depends on.
            game.run("player Ash 0 64 0", "pokegive Ash Charizard 60", "player Misty 0 64 4", "pokegive Misty Squirtle 10 0",
                    "villager Tom FRIENDLY 2 64 2", "villager Bob CRABBY 3 64 -2");
            for (String trainer : List.of("Tom", "Bob")) {
                game.party(trainer, Game.pokemon("Bulbasaur", 14));
                game.data(trainer).setTrainer(true);
            }

            List<String> noUsable = game.run("talk Misty Bob pokemon_battle");
            assertTrue(noUsable.contains("chat Misty: Bob: \"Come back when you have a Pokémon that can battle!\""), noUsable.toString());
            // The villager's quote comes first and the battle_fail text from the language file
            // comes last.
            assertEquals("chat Misty: " + DialogueActionsTest.LANG.get("dialogue.mca_cobblemon.battle_fail").getAsString(), noUsable.getLast());

            game.run("talk Ash Tom pokemon_battle");
            VillagerPokemonData data = game.data("Tom");
            // No other NPC exists yet, so the first one found is the proxy.
            NPCEntity proxy = game.level().getEntitiesOfClass(NPCEntity.class, null).get(0);
            assertEquals(proxy.getUUID(), data.getProxyNpcUUID().orElseThrow());
            // Invisible, without AI and drawn at scale 0, the proxy stays unseen while it carries
            // Tom's name into the battle.
            assertTrue(proxy.isInvisible() && proxy.isNoAi() && proxy.getRenderScale() == 0.0F);
            assertEquals("Tom", proxy.getName().getString());
            assertTrue(data.isBattling() && game.villager("Tom").isNoAi());
            // A tick runs the orphan check. The proxy must survive it because Tom's data still
            // names it.
            game.run("tick 1");
            assertTrue(proxy.isAlive(), "the proxy was taken for an orphan");

            // Tom is busy with Ash, and Ash is busy with Tom, so both refusals come before any
            // battle check against the other side.
            assertTrue(game.run("talk Misty Tom pokemon_battle").contains("chat Misty: Tom is already in a battle!"));
            assertTrue(game.run("talk Ash Bob pokemon_battle").contains("chat Ash: You are already in a Pokémon battle!"));

            assertEquals(List.of("chat Ash: Battle ended. You are free!"), game.run("as Ash mcacobblemon exitbattle"));
            // One tick after the command gives time for the proxy's removal, which the next checks
            // expect.
            game.run("tick 1");
            assertFalse(proxy.isAlive());
            assertFalse(data.isBattling() || game.villager("Tom").isNoAi() || data.getProxyNpcUUID().isPresent());
            // Charizard at 60 gives 240 * 60 / 7 = 2057 EXP: Bulbasaur reaches 16 and evolves.
            Pokemon battled = game.savedParty("Tom").get(0);
            assertEquals("Ivysaur", battled.getSpecies().getName());
            assertEquals(16, battled.getLevel());
            // The trainer level follows the one-Pokémon party, now at 16.
            assertEquals(16, data.getTrainerLevel());
        }
    }

    @Test
    void exitBattleRefusesTheConsoleAndAPlayerInNoBattle() {
        try (Game game = new Game()) {
            game.run("player Gary 0 64 0");
            // console runs the command with no player source. as runs it for Gary, and the leading
            // slash in the second call shows both forms are accepted.
            assertEquals(List.of("console: This command must be run by a player."), game.run("console mcacobblemon exitbattle"));
            assertEquals(List.of("chat Gary: You are not currently in a battle."), game.run("as Gary /mcacobblemon exitbattle"));
        }
    }
}
