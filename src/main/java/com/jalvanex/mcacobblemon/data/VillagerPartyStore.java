package com.jalvanex.mcacobblemon.data;

import com.cobblemon.mod.common.api.storage.party.PartyStore;

import java.util.UUID;

/**
 * A villager's live party: the Pokémon of its saved party blobs, held in a Cobblemon party store so
 * that they are not wild. See {@link VillagerPokemonData#initStore}.
 */
public class VillagerPartyStore extends PartyStore {

    public VillagerPartyStore(UUID villagerUUID) {
        super(villagerUUID);
    }
}
