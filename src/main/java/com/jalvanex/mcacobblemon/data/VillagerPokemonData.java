/*
 * Keeps one villager's Pokémon state in plain fields, grouped into trainer, party, catching,
 * companion and battle setters and getters that the rest of the mod calls. The party lives in two
 * forms: the NBT blobs in `party` are what gets saved, and `initStore` builds the live Cobblemon
 * store from them, while `syncStoreToBlobs` writes the store back. The store is null until
 * `initStore` runs, and changes made to it reach the save only after a sync. Saving goes through
 * `CODEC`, which maps to a `CompoundTag` with `toTag` and back with `fromTag`. Any field those two
 * skip starts at its default after a load.
 */
package com.jalvanex.mcacobblemon.data;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.jalvanex.mcacobblemon.MCACobblemonCommon;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * One villager's Pokémon data: its trainer roll, its party as saved NBT blobs and the live store
 * built from them, the Poké Balls it was given, and the state of its catch target, companion and
 * battle.
 *
 * <p>{@link #CODEC} keeps what must outlast a restart. The live store and the in-flight counters
 * and flags stay in memory.
 */
public class VillagerPokemonData {

    /**
     * Decoding calls `fromTag` and encoding calls `toTag`, so the saved layout is exactly the keys
     * written in `toTag`.
     */
    public static final Codec<VillagerPokemonData> CODEC =
            CompoundTag.CODEC.xmap(VillagerPokemonData::fromTag, VillagerPokemonData::toTag);

    /** One villager says at most one ambient line (catch, send-out) every 10 seconds. */
    private static final long AMBIENT_LINE_COOLDOWN_TICKS = 200;

    /**
     * Stays false until `setTrainer` runs, and is saved, so a reload does not roll the villager
     * again.
     */
    private boolean trainerRolled;
    private boolean trainer;
    private int trainerLevel;
    /**
     * Kept in slot order. This is the only form of the party that is saved.
     */
    private final List<CompoundTag> party = new ArrayList<>();
    /**
     * Not saved; null after a load until `initStore` rebuilds it.
     */
    private VillagerPartyStore liveStore;
    private int pendingPokeballCount;
    /**
     * Not saved, so a reloaded villager has no catch target.
     */
    private UUID targetUUID;
    private UUID sentOutEntityUUID;
    /**
     * -1 means no slot is sent out; `clearSentOut` puts it back to -1.
     */
    private int sentOutSlotIndex = -1;
    /**
     * Not saved, so it reads 0 after a load.
     */
    private long sentOutSince;
    private int sentOutMissingTicks;
    /**
     * Not saved; a reload clears a pending send-out.
     */
    private boolean sendOutPending;
    private long nextSendOutGameTime;
    private UUID proxyNpcUUID;
    private boolean battling;
    private long battleStartGameTime;
    private long lastCatchGameTime;
    /**
     * Starts at 0, so the first ambient line passes the cooldown at any game time of 0 or more.
     */
    private long nextAmbientLineGameTime;

    // ------------------------------------------------------------------ //
    // Trainer
    // ------------------------------------------------------------------ //

    public boolean isTrainerRolled() { return trainerRolled; }

    public boolean isTrainer() { return trainer; }

    /** Setting the trainer flag settles the roll, so a villager is rolled once. */
    public void setTrainer(boolean trainer) {
        this.trainer = trainer;
        // Also set when `trainer` is false, so a civilian roll counts as settled too.
        this.trainerRolled = true;
    }

    public int getTrainerLevel() { return trainerLevel; }

    public void setTrainerLevel(int trainerLevel) { this.trainerLevel = trainerLevel; }

    // ------------------------------------------------------------------ //
    // Party blobs and live store
    // ------------------------------------------------------------------ //

    public void addPokemon(CompoundTag pokemon) { party.add(pokemon); }

    /**
     * A read-only view that still shows later changes. Callers change the party only through
     * `addPokemon` and `replaceParty`.
     */
    public List<CompoundTag> getParty() { return Collections.unmodifiableList(party); }

    /**
     * Touches only the blobs; call `initStore` afterwards so the live store matches, as the test
     * helper does.
     */
    public void replaceParty(List<CompoundTag> pokemon) {
        party.clear();
        party.addAll(pokemon);
    }

    public int partySize() { return party.size(); }

    /**
     * Uses >=, so a party above `max` also counts as full; with `max` 6 and six blobs it is true.
     */
    public boolean isFull(int max) { return party.size() >= max; }

    /** Rebuilds the live store from the blobs; a blob that does not load is left out of it. */
    public void initStore(VillagerEntityMCA villager, RegistryAccess registries) {
        // A fresh store keyed by the villager's UUID each time; the old store is dropped.
        VillagerPartyStore store = new VillagerPartyStore(villager.getUUID());
        for (CompoundTag blob : party) {
            try {
                // Catches any exception per blob, so one bad blob does not stop the rest. The
                // store can then hold fewer Pokémon than there are blobs.
                store.add(new Pokemon().loadFromNBT(registries, blob));
            } catch (Exception e) {
                MCACobblemonCommon.LOGGER.warn("[MCA×Cobblemon] A party slot of villager {} does not load: {}",
                        villager.getUUID(), e.getMessage());
            }
        }
        // Assigned only after every blob has been tried, so the old store stays in place until
        // then.
        liveStore = store;
    }

    public VillagerPartyStore getLiveStore() { return liveStore; }

    /** Rewrites the blobs from the live store, in slot order. */
    public void syncStoreToBlobs(RegistryAccess registries) {
        // Before `initStore` there is nothing to copy, and the blobs stay as they are.
        if (liveStore == null) return;
        // The blobs are rebuilt only from what the store holds, so a blob that failed to load in
        // `initStore` is not written back.
        party.clear();
        for (Pokemon pokemon : liveStore) {
            party.add(pokemon.saveToNBT(registries, new CompoundTag()));
        }
    }

    // ------------------------------------------------------------------ //
    // Poké Balls and catching
    // ------------------------------------------------------------------ //

    public int getPendingPokeballCount() { return pendingPokeballCount; }

    public void incrementPendingPokeballCount() { pendingPokeballCount++; }

    /**
     * Clamped at zero: with a count of 0 it stays 0.
     */
    public void decrementPendingPokeballCount() { pendingPokeballCount = Math.max(0, pendingPokeballCount - 1); }

    public Optional<UUID> getTargetUUID() { return Optional.ofNullable(targetUUID); }

    public void setTargetUUID(UUID targetUUID) { this.targetUUID = targetUUID; }

    public void clearTarget() { targetUUID = null; }

    public void recordCatch(long gameTime) { lastCatchGameTime = gameTime; }

    /** True, and the cooldown restarts, when the villager may say an ambient line now. */
    public boolean tryConsumeAmbientLineCooldown(long gameTime) {
        // Example with the 200-tick cooldown: a call at 1000 returns true and sets the next time
        // to 1200. A call at 1100 returns false, and a call at 1200 returns true again.
        if (gameTime < nextAmbientLineGameTime) return false;
        nextAmbientLineGameTime = gameTime + AMBIENT_LINE_COOLDOWN_TICKS;
        return true;
    }

    // ------------------------------------------------------------------ //
    // Sent-out companion
    // ------------------------------------------------------------------ //

    public Optional<UUID> getSentOutEntityUUID() { return Optional.ofNullable(sentOutEntityUUID); }

    public void setSentOutEntityUUID(UUID sentOutEntityUUID) { this.sentOutEntityUUID = sentOutEntityUUID; }

    public int getSentOutSlotIndex() { return sentOutSlotIndex; }

    public void setSentOutSlotIndex(int sentOutSlotIndex) { this.sentOutSlotIndex = sentOutSlotIndex; }

    public long getSentOutSince() { return sentOutSince; }

    public void setSentOutSince(long sentOutSince) { this.sentOutSince = sentOutSince; }

    public int getSentOutMissingTicks() { return sentOutMissingTicks; }

    public void incrementSentOutMissingTicks() { sentOutMissingTicks++; }

    public void resetSentOutMissingTicks() { sentOutMissingTicks = 0; }

    public boolean isSendOutPending() { return sendOutPending; }

    public void setSendOutPending(boolean sendOutPending) { this.sendOutPending = sendOutPending; }

    /**
     * Leaves `sendOutPending` and `nextSendOutGameTime` alone, so callers set the next cooldown
     * themselves.
     */
    public void clearSentOut() {
        sentOutEntityUUID = null;
        sentOutSlotIndex = -1;
        sentOutSince = 0;
        sentOutMissingTicks = 0;
    }

    public long getNextSendOutGameTime() { return nextSendOutGameTime; }

    public void setNextSendOutGameTime(long nextSendOutGameTime) { this.nextSendOutGameTime = nextSendOutGameTime; }

    // ------------------------------------------------------------------ //
    // Battle
    // ------------------------------------------------------------------ //

    public Optional<UUID> getProxyNpcUUID() { return Optional.ofNullable(proxyNpcUUID); }

    public void setProxyNpcUUID(UUID proxyNpcUUID) { this.proxyNpcUUID = proxyNpcUUID; }

    public void clearProxyNpc() { proxyNpcUUID = null; }

    public boolean isBattling() { return battling; }

    public void setBattling(boolean battling) { this.battling = battling; }

    public long getBattleStartGameTime() { return battleStartGameTime; }

    public void setBattleStartGameTime(long battleStartGameTime) { this.battleStartGameTime = battleStartGameTime; }

    // ------------------------------------------------------------------ //
    // Saved form
    // ------------------------------------------------------------------ //

    private CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("TrainerRolled", trainerRolled);
        tag.putBoolean("Trainer", trainer);
        tag.putInt("TrainerLevel", trainerLevel);
        ListTag partyTag = new ListTag();
        // The party's own tag objects go into the list.
        party.forEach(partyTag::add);
        tag.put("Party", partyTag);
        tag.putInt("PendingPokeballs", pendingPokeballCount);
        // The UUID keys are written only when set. `fromTag` checks `hasUUID`, so a null value
        // comes back as null.
        if (sentOutEntityUUID != null) tag.putUUID("SentOutEntity", sentOutEntityUUID);
        // Always written, so a saved -1 loads back as -1.
        tag.putInt("SentOutSlot", sentOutSlotIndex);
        tag.putLong("NextSendOutGameTime", nextSendOutGameTime);
        if (proxyNpcUUID != null) tag.putUUID("ProxyNpc", proxyNpcUUID);
        tag.putBoolean("Battling", battling);
        tag.putLong("BattleStartGameTime", battleStartGameTime);
        return tag;
    }

    private static VillagerPokemonData fromTag(CompoundTag tag) {
        VillagerPokemonData data = new VillagerPokemonData();
        // A key missing from the tag reads as false or 0 through these getters.
        data.trainerRolled = tag.getBoolean("TrainerRolled");
        data.trainer = tag.getBoolean("Trainer");
        data.trainerLevel = tag.getInt("TrainerLevel");
        // Gives an empty list when "Party" is missing or is not a list of compounds, so the party
        // loads empty.
        ListTag partyTag = tag.getList("Party", Tag.TAG_COMPOUND);
        for (int i = 0; i < partyTag.size(); i++) data.party.add(partyTag.getCompound(i));
        data.pendingPokeballCount = tag.getInt("PendingPokeballs");
        data.sentOutEntityUUID = tag.hasUUID("SentOutEntity") ? tag.getUUID("SentOutEntity") : null;
        data.sentOutSlotIndex = tag.getInt("SentOutSlot");
        data.nextSendOutGameTime = tag.getLong("NextSendOutGameTime");
        data.proxyNpcUUID = tag.hasUUID("ProxyNpc") ? tag.getUUID("ProxyNpc") : null;
        data.battling = tag.getBoolean("Battling");
        data.battleStartGameTime = tag.getLong("BattleStartGameTime");
        return data;
    }
}
