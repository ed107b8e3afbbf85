// Stand-in for Cobblemon's Pokemon: one Pokémon with its species, level, experience on a plain cubic
// curve, health, original trainer and the store that holds it (wild while none does). It saves to NBT
// and loads back whole, and it can be sent out into a level as a PokemonEntity.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.experience.SidemodExperienceSource;
import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Pokemon {

    private static final int MAX_LEVEL = 100;

    private Species species;
    private int level = 1;
    private int experience = 1;
    private int currentHealth;
    private UUID originalTrainer;
    private String originalTrainerName;
    private PartyStore store;
    private PokemonEntity entity;

    public Species getSpecies() { return species; }

    public void setSpecies(Species species) { this.species = species; }

    public int getLevel() { return level; }

    /** Sets the level and the experience that it takes; health rises with the maximum. */
    public void setLevel(int level) {
        changeLevel(Math.max(1, Math.min(MAX_LEVEL, level)));
        experience = this.level * this.level * this.level;
    }

    public AddExperienceResult addExperience(SidemodExperienceSource source, int xp) {
        int oldLevel = level;
        experience += xp;
        int newLevel = level;
        while (newLevel < MAX_LEVEL && experience >= (newLevel + 1) * (newLevel + 1) * (newLevel + 1)) newLevel++;
        changeLevel(newLevel);
        return new AddExperienceResult(oldLevel, newLevel, xp);
    }

    private void changeLevel(int newLevel) {
        int oldMax = getMaxHealth();
        level = newLevel;
        if (!isFainted()) currentHealth = Math.min(getMaxHealth(), currentHealth + getMaxHealth() - oldMax);
    }

    public int getMaxHealth() { return 2 * level + 10; }

    public void setCurrentHealth(int health) { currentHealth = Math.max(0, Math.min(getMaxHealth(), health)); }

    public boolean isFainted() { return currentHealth <= 0; }

    public void heal() { currentHealth = getMaxHealth(); }

    /** The stand-in's species carry no moves, so there is no moveset to build. */
    public void initializeMoveset(boolean preferLatest) {
    }

    public Iterable<Evolution> getEvolutions() { return species.getEvolutions(); }

    public void setOriginalTrainer(UUID originalTrainer) { this.originalTrainer = originalTrainer; }

    public void setOriginalTrainerName(String originalTrainerName) { this.originalTrainerName = originalTrainerName; }

    public boolean isWild() { return store == null; }

    public void setStore(PartyStore store) { this.store = store; }

    public PokemonEntity getEntity() { return entity; }

    public void setEntity(PokemonEntity entity) { this.entity = entity; }

    public CompoundTag saveToNBT(RegistryAccess registryAccess, CompoundTag nbt) {
        nbt.putString("Species", species.getName());
        nbt.putInt("Level", level);
        nbt.putInt("Experience", experience);
        nbt.putInt("Health", currentHealth);
        if (originalTrainer != null) nbt.putUUID("OriginalTrainer", originalTrainer);
        if (originalTrainerName != null) nbt.putString("OriginalTrainerName", originalTrainerName);
        return nbt;
    }

    /** Loads the saved fields into this Pokémon; a tag without a known species is refused. */
    public Pokemon loadFromNBT(RegistryAccess registryAccess, CompoundTag nbt) {
        Species saved = PokemonSpecies.INSTANCE.getByName(nbt.getString("Species"));
        if (saved == null) throw new IllegalArgumentException("Unknown species '" + nbt.getString("Species") + "'");
        species = saved;
        level = Math.max(1, Math.min(MAX_LEVEL, nbt.getInt("Level")));
        experience = nbt.getInt("Experience");
        currentHealth = nbt.getInt("Health");
        originalTrainer = nbt.hasUUID("OriginalTrainer") ? nbt.getUUID("OriginalTrainer") : null;
        originalTrainerName = nbt.contains("OriginalTrainerName") ? nbt.getString("OriginalTrainerName") : null;
        return this;
    }

    /** Puts this Pokémon into the level at the position as an entity, then hands it to the callback. */
    public CompletableFuture<PokemonEntity> sendOutWithAnimation(LivingEntity source, ServerLevel level, Vec3 position,
                                                                 UUID battleId, boolean doCry, Object illusion,
                                                                 Function1<? super PokemonEntity, Unit> mutation) {
        PokemonEntity sentOut = new PokemonEntity(level, this);
        sentOut.setPos(position.x, position.y, position.z);
        level.addFreshEntity(sentOut);
        mutation.invoke(sentOut);
        return CompletableFuture.completedFuture(sentOut);
    }
}
