// Stand-in for Cobblemon's PokemonStoreManager: the players' parties, one a player, by UUID.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PokemonStoreManager {

    private final Map<UUID, PlayerPartyStore> parties = new HashMap<>();

    public PlayerPartyStore getParty(ServerPlayer player) {
        return parties.computeIfAbsent(player.getUUID(), PlayerPartyStore::new);
    }
}
