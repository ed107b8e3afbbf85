// Stand-in for Cobblemon's PokemonEntity: a Pokémon in the world, wild or sent out by its owner, that
// can be recalled into its Pokemon.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PokemonEntity extends Mob {

    private static final EntityDataAccessor<Boolean> UNBATTLEABLE = new EntityDataAccessor<>("unbattleable");

    private final Pokemon pokemon;
    private final Set<PokemonBehaviourFlag> behaviourFlags = EnumSet.noneOf(PokemonBehaviourFlag.class);
    private UUID ownerUUID;

    public PokemonEntity(Level level, Pokemon pokemon) {
        super(level, pokemon.getSpecies().getName(), 0.7F, 0.7F);
        this.pokemon = pokemon;
        pokemon.setEntity(this);
        getEntityData().set(UNBATTLEABLE, false);
    }

    public static EntityDataAccessor<Boolean> getUNBATTLEABLE() { return UNBATTLEABLE; }

    public Pokemon getPokemon() { return pokemon; }

    @Override
    public Component getName() { return Component.literal(pokemon.getSpecies().getName()); }

    public UUID getOwnerUUID() { return ownerUUID; }

    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }

    public void setBehaviourFlag(PokemonBehaviourFlag flag, boolean on) {
        if (on) behaviourFlags.add(flag); else behaviourFlags.remove(flag);
    }

    /** Whether its Pokémon takes part in a registered battle. */
    public boolean isBattling() {
        return BattleRegistry.getBattleByPokemon(pokemon) != null;
    }

    /** Takes the entity out of the world and completes with its Pokémon. */
    public CompletableFuture<Pokemon> recallWithAnimation() {
        discard();
        pokemon.setEntity(null);
        return CompletableFuture.completedFuture(pokemon);
    }
}
