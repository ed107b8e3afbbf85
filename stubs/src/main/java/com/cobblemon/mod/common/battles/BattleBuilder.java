// Stand-in for Cobblemon's BattleBuilder: starts a player-versus-NPC battle in which each side's lead,
// its first Pokémon able to battle, faces the other's; a side with none errs.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * This stub only pairs the two leads as faced opponents and registers the battle; it sends nothing
 * out and plays no turns, whereas Cobblemon runs each battle through its Showdown engine.
 */
public final class BattleBuilder {

    public static final BattleBuilder INSTANCE = new BattleBuilder();

    private BattleBuilder() {}

    public BattleStartResult pvn(ServerPlayer player, NPCEntity npc) {
        BattleActor playerSide = actor(player.getUUID(), Cobblemon.INSTANCE.getStorage().getParty(player));
        BattleActor npcSide = actor(npc.getUUID(), npc.getParty());
        BattlePokemon playerLead = lead(playerSide);
        BattlePokemon npcLead = lead(npcSide);
        List<String> errors = new ArrayList<>();
        if (playerLead == null) errors.add(player.getName().getString() + " has no Pokémon able to battle");
        if (npcLead == null) errors.add(npc.getName().getString() + " has no Pokémon able to battle");
        if (!errors.isEmpty()) return new ErroredBattleStart(errors);

        playerLead.getFacedOpponents().add(npcLead);
        npcLead.getFacedOpponents().add(playerLead);
        PokemonBattle battle = new PokemonBattle(List.of(playerSide, npcSide));
        BattleRegistry.startBattle(battle);
        return new SuccessfulBattleStart(battle);
    }

    private static BattleActor actor(UUID uuid, PartyStore party) {
        List<BattlePokemon> pokemon = new ArrayList<>();
        if (party != null) for (Pokemon member : party) pokemon.add(new BattlePokemon(member));
        return new BattleActor(uuid, pokemon);
    }

    private static BattlePokemon lead(BattleActor actor) {
        return actor.getPokemonList().stream().filter(p -> !p.getOriginalPokemon().isFainted()).findFirst().orElse(null);
    }
}
