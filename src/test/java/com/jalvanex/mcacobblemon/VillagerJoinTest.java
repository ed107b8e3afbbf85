/*
 * Spawns sixteen villagers, eight near spawn and eight past the level-scaling distance, and checks
 * that each join rolls once. Trainers get a party with a level set by distance, and civilians get
 * an empty party. Then each villager is unloaded and a new entity with the same UUID joins with
 * its AI switched off. Its roll and party must be the ones already stored, and the join must turn
 * its AI back on.
 */
package com.jalvanex.mcacobblemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvanex.mcacobblemon.data.VillagerPokemonData;

import java.util.ArrayList;
import java.util.List;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.conczin.mca.entity.ai.relationship.Personality;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** A villager's first join rolls it as a trainer or a civilian, once. */
class VillagerJoinTest {

    @Test
    void joinRollsATrainerByDistanceOrACivilianOnceAndClearsAStaleNoAi() {
        try (Game game = new Game()) {
            game.run("player Ash 0 64 0");
            int trainers = 0;
            int civilians = 0;
            for (int i = 0; i < 16; i++) {
                // Half near spawn (levels 10 to 30), half past the scaling distance (65 to 100).
                int x = i < 8 ? i : 2500 + i;
                game.run("villager V" + i + " FRIENDLY " + x + " 64 0");
                VillagerPokemonData data = game.data("V" + i);
                assertTrue(data.isTrainerRolled());
                if (data.isTrainer()) {
                    trainers++;
                    int level = data.getTrainerLevel();
                    // The near villagers at x 0 to 7 must be at most 30, and the far ones at x
                    // 2508 to 2515 at least 65.
                    assertTrue(i < 8 ? level <= 30 : level >= 65, "V" + i + " at " + x + " has level " + level);
                    assertFalse(data.getParty().isEmpty());
                } else {
                    civilians++;
                    assertTrue(data.getParty().isEmpty());
                }
            }
            // Both counts must be above zero, so the roll really chooses between the two kinds.
            assertTrue(trainers > 0 && civilians > 0, trainers + " trainers, " + civilians + " civilians");

            // The villager's chunk unloads and loads again: a new object with the same UUID joins,
            // still frozen from a battle that was cut off.
            for (int i = 0; i < 16; i++) {
                VillagerEntityMCA old = game.villager("V" + i);
                VillagerPokemonData data = game.data("V" + i);
                boolean trainer = data.isTrainer();
                // A copy, so the comparison after the reload is against the values from before it.
                List<CompoundTag> party = new ArrayList<>(data.getParty());
                // UNLOADED_TO_CHUNK removes the entity as a chunk unload does rather than as a
                // death, so the data stored under its UUID is expected to stay.
                old.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                VillagerEntityMCA reloaded = new VillagerEntityMCA(game.level(), "V" + i, Personality.FRIENDLY);
                reloaded.setUUID(old.getUUID());
                // AI is switched off before the join, as for a villager saved while frozen for a
                // battle.
                reloaded.setNoAi(true);
                game.level().addFreshEntity(reloaded);
                assertEquals(trainer, game.data("V" + i).isTrainer());
                assertEquals(party, game.data("V" + i).getParty());
                assertFalse(reloaded.isNoAi());
            }
        }
    }
}
