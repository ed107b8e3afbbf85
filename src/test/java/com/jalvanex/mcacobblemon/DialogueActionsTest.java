/*
 * Talks to three villagers through the `talk` console command and checks that each dialogue
 * action's first line is one of the texts of the expected key family in en_us.json. Tom is a
 * FRIENDLY trainer with a party, Cid a CRABBY civilian with a party, and Nan an ATHLETIC civilian
 * with none. Hearts and mood are then changed to reach the close, great, sad and hard variants.
 * `says` does the matching for every call.
 */
package com.jalvanex.mcacobblemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** What each of the six dialogue actions says, by the villager's party, personality, mood and hearts. */
class DialogueActionsTest {

    /**
     * Loaded once for the class from the mod's resources and used as the set of allowed texts.
     */
    static final JsonObject LANG = JsonParser.parseReader(new InputStreamReader(
            DialogueActionsTest.class.getResourceAsStream("/assets/mca_cobblemon/lang/en_us.json"), StandardCharsets.UTF_8)).getAsJsonObject();

    /** Asserts that the action's first line is a text of the key family, and gives all its lines. */
    private static List<String> says(Game game, String villager, String action, String family) {
        List<String> out = game.run("talk Ash " + villager + " " + action);
        // Strips either chat prefix, the one with the villager's name and the bare one, leaving
        // only the spoken text.
        String said = out.get(0).replace("chat Ash: " + villager + ": ", "").replace("chat Ash: ", "");
        // Collects every variant key of the family (family + "/"), with %s filled in with the
        // villager's name as the game would.
        List<String> texts = LANG.keySet().stream().filter(key -> key.startsWith("dialogue.mca_cobblemon." + family + "/"))
                .map(key -> LANG.get(key).getAsString().replace("%s", villager)).toList();
        // Guards against a family with no keys, which would make the check below fail without a
        // useful message.
        assertFalse(texts.isEmpty(), family);
        assertTrue(texts.contains(said), action + " by " + villager + " said '" + said + "', not a line of " + family);
        return out;
    }

    @Test
    void eachActionSaysTheLineOfTheVillagersKind() {
        try (Game game = new Game()) {
            game.run("player Ash 0 64 0", "pokegive Ash Charmander 10",
                    "villager Tom FRIENDLY 2 64 2", "villager Cid CRABBY 3 64 -2", "villager Nan ATHLETIC -2 64 3");
            game.party("Tom", Game.pokemon("Tauros", 20));
            game.data("Tom").setTrainer(true);
            game.data("Tom").setTrainerLevel(20);
            game.party("Cid", Game.pokemon("Rattata", 5));
            game.data("Cid").setTrainer(false);
            // Called with no Pokémon, this leaves Nan with an empty party and store.
            game.party("Nan");
            game.data("Nan").setTrainer(false);

            List<String> party = says(game, "Tom", "pokemon_party", "pokemon.party_view.enthusiastic");
            // The two lines after the spoken one are the party header and the single slot.
            assertEquals(List.of("chat Ash: ══ Tom (Trainer Lv.20) ══", "chat Ash:   #1 Tauros (Lv.20)"), party.subList(1, 3));
            says(game, "Tom", "pokemon_compliment", "pokemon.compliment.enthusiastic");
            says(game, "Tom", "pokemon_training", "pokemon.training");
            says(game, "Tom", "pokemon_bond", "pokemon.bond.enthusiastic");
            says(game, "Tom", "pokemon_advice", "pokemon.advice.enthusiastic");
            // Only the trainer announces a battle; the civilians below refuse.
            says(game, "Tom", "pokemon_battle", "battle_announce.enthusiastic");

            party = says(game, "Cid", "pokemon_party", "civilian.party");
            assertEquals(List.of("chat Ash: ══ Cid (Pokémon) ══", "chat Ash:   #1 Rattata (Lv.5)"), party.subList(1, 3));
            says(game, "Cid", "pokemon_battle", "battle_refuse.grumpy");
            says(game, "Cid", "pokemon_compliment", "pokemon.compliment.grumpy");
            says(game, "Cid", "pokemon_training", "pokemon.training");
            says(game, "Cid", "pokemon_bond", "pokemon.bond.grumpy");
            says(game, "Cid", "pokemon_advice", "pokemon.advice.grumpy");

            // With no Pokémon, the party view is a single line with no header or slots.
            assertEquals(1, says(game, "Nan", "pokemon_party", "civilian.no_pokemon").size());
            says(game, "Nan", "pokemon_battle", "battle_refuse.neutral");
            says(game, "Nan", "pokemon_compliment", "civilian.no_pokemon");
            says(game, "Nan", "pokemon_training", "civilian.no_pokemon");
            says(game, "Nan", "pokemon_bond", "civilian.no_pokemon");
            says(game, "Nan", "pokemon_advice", "pokemon.advice.no_trainer");

            // Hearts of 50 and more make a close friend; a mood above 30 is great, below -30 bad.
            game.run("hearts Cid Ash 50", "mood Cid 31");
            // Cid now has hearts 50 and mood 31, so these lines come from the .close variants.
            says(game, "Cid", "pokemon_compliment", "pokemon.compliment.grumpy.close");
            says(game, "Cid", "pokemon_bond", "pokemon.bond.grumpy.close");
            says(game, "Cid", "pokemon_advice", "pokemon.advice.grumpy.close");
            says(game, "Cid", "pokemon_training", "pokemon.training.great");
            game.run("mood Tom 31");
            // As the test asserts, Tom's party view picks the .close variant at mood 31 and the
            // .sad variant at mood -31.
            says(game, "Tom", "pokemon_party", "pokemon.party_view.enthusiastic.close");
            game.run("mood Tom -31");
            says(game, "Tom", "pokemon_party", "pokemon.party_view.enthusiastic.sad");
            says(game, "Tom", "pokemon_training", "pokemon.training.hard");
        }
    }
}
