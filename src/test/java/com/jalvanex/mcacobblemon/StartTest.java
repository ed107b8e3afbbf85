/*
 * Starts a game and checks the start-up line, the defaults written to the config file, and the six
 * dialogue actions. Each action must send the player at least one chat line. The config is read
 * back from disk, so the test sees what start-up wrote rather than values held in memory.
 */
package com.jalvanex.mcacobblemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The start: the loader runs onInitialize from fabric.mod.json, which wires every part. */
class StartTest {

    @Test
    void startRegistersTheDialogueActionsAndTheCommandAndWritesTheDefaultConfig() throws Exception {
        try (Game game = new Game()) {
            // The list of start lines is the failure message, so a miss prints what was logged.
            assertTrue(game.started.contains("server: started; commands: /mcacobblemon"), game.started.toString());
            JsonObject config = JsonParser.parseString(Files.readString(Game.DIR.resolve("config/mca_cobblemon.json"))).getAsJsonObject();
            assertEquals(25, config.get("trainerChance").getAsInt());
            assertEquals(64, config.get("scanRadiusBlocks").getAsInt());
            assertEquals(3.0, config.get("catchDistanceBlocks").getAsDouble());
            assertEquals(6, config.get("maxPartySize").getAsInt());
            assertEquals(2000, config.get("levelScalingDistanceBlocks").getAsInt());
            assertEquals(1200, config.get("sendOutDurationTicks").getAsInt());
            assertEquals(600, config.get("sendOutCooldownTicks").getAsInt());
            assertTrue(config.get("enabled").getAsBoolean() && config.get("sendOutEnabled").getAsBoolean());

            // A player and a villager must exist before any talk command can run.
            game.run("player Ash 0 64 0", "villager Hilda FRIENDLY 2 64 2");
            // Each action goes through talk from Ash to Hilda. An action that sends Ash no chat
            // line fails with its name and full output.
            for (String action : List.of("pokemon_party", "pokemon_battle", "pokemon_compliment",
                    "pokemon_training", "pokemon_bond", "pokemon_advice")) {
                List<String> out = game.run("talk Ash Hilda " + action);
                assertTrue(out.stream().anyMatch(line -> line.startsWith("chat Ash: ")), action + " said nothing: " + out);
            }
        }
    }
}
