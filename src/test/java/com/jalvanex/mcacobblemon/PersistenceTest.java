/*
 * Checks that the villager data store survives a save and a restart. The test sets every field on
 * one villager, saves, and edits the saved JSON on disk to add an entry whose key is not a UUID.
 * It then restarts the server and compares what loads. It also checks that the join drops the
 * proxy NPC the data pointed at. Finally it checks that the next save writes only the two UUID
 * keys, so the bad entry is gone. The Game helper drives the world through text commands that run
 * in the order given.
 */
package com.jalvanex.mcacobblemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvanex.mcacobblemon.data.VillagerPokemonData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Each villager's data is saved by its UUID and read back by a new server in the same world. */
class PersistenceTest {

    @Test
    void theStoreKeepsEveryVillagersDataAcrossARestartSkippingAnEntryWithABadKey() throws Exception {
        try (Game game = new Game()) {
            // The tick work marks the store dirty each second, so that the save writes it.
            game.run("player Ash 0 64 0", "villager Hilda FRIENDLY 2 64 2", "villager Bob CRABBY 4 64 2", "tick 20");
            // An NPC added before the save plays a proxy left behind by a battle. Its UUID goes
            // into Hilda's data below, so the test can see whether the join removes it.
            NPCEntity staleProxy = CobblemonEntities.NPC.create(game.level());
            game.level().addFreshEntity(staleProxy);
            // A random UUID tied to no entity, so the later check shows the sent-out UUID is read
            // back exactly as stored.
            UUID companion = UUID.randomUUID();
            VillagerPokemonData hilda = game.data("Hilda");
            game.party("Hilda", Game.pokemon("Tauros", 20));
            hilda.setTrainer(true);
            hilda.setTrainerLevel(20);
            // Two increments, so a loaded count of 2 shows the number itself is saved and not just
            // a flag.
            hilda.incrementPendingPokeballCount();
            hilda.incrementPendingPokeballCount();
            hilda.setSentOutEntityUUID(companion);
            hilda.setSentOutSlotIndex(0);
            hilda.setNextSendOutGameTime(5000);
            hilda.setProxyNpcUUID(staleProxy.getUUID());
            hilda.setBattling(true);
            hilda.setBattleStartGameTime(99);
            // Bob's party and trainer flag come from his own join roll. They are kept as a string
            // and a boolean because the data object is replaced on reload.
            String bobParty = game.data("Bob").getParty().toString();
            boolean bobTrainer = game.data("Bob").isTrainer();

            game.run("save");
            Path file = Game.DIR.resolve("world/data/mca_cobblemon_villager_data");
            JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonObject entries = saved.getAsJsonObject("entries");
            // Copies Bob's entry under the key not-a-uuid, so the loader meets a well-formed entry
            // whose key alone is bad. Bob's real entry must still load, as checked below.
            entries.add("not-a-uuid", entries.get(game.villager("Bob").getUUID().toString()));
            Files.writeString(file, saved.toString());

            // The restart builds a new server over the same directory, and one tick lets the
            // villagers join and read their data.
            game.run("restart", "tick 1");
            VillagerPokemonData loaded = game.data("Hilda");
            // A different object shows the values were read from the file and not kept in memory.
            assertNotSame(hilda, loaded);
            assertTrue(loaded.isTrainerRolled() && loaded.isTrainer());
            assertEquals(20, loaded.getTrainerLevel());
            assertEquals("Tauros", game.savedParty("Hilda").get(0).getSpecies().getName());
            assertEquals(2, loaded.getPendingPokeballCount());
            assertEquals(companion, loaded.getSentOutEntityUUID().orElseThrow());
            assertEquals(0, loaded.getSentOutSlotIndex());
            assertEquals(5000, loaded.getNextSendOutGameTime());
            assertTrue(loaded.isBattling());
            assertEquals(99, loaded.getBattleStartGameTime());
            // The proxy UUID was read back: the join cleared it and discarded that NPC.
            assertTrue(loaded.getProxyNpcUUID().isEmpty());
            // Minecraft's getEntity gives null once the entity is gone from the level.
            assertNull(game.level().getEntity(staleProxy.getUUID()));
            assertEquals(bobTrainer, game.data("Bob").isTrainer());
            assertEquals(bobParty, game.data("Bob").getParty().toString());

            // Another second of ticks marks the store dirty again, so the save rewrites the file
            // from what was loaded.
            game.run("tick 20", "save");
            JsonObject resaved = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("entries");
            assertEquals(Set.of(game.villager("Hilda").getUUID().toString(), game.villager("Bob").getUUID().toString()), resaved.keySet());
            assertFalse(resaved.has("not-a-uuid"));
        }
    }
}
