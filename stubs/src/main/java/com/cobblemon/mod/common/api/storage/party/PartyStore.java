// Stand-in for Cobblemon's PartyStore: six slots of Pokémon; a Pokémon put in a slot is held by the
// store, so it is no longer wild. Iteration gives the occupied slots in order.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

public class PartyStore implements Iterable<Pokemon> {

    private final UUID uuid;
    private final Pokemon[] slots = new Pokemon[6];

    public PartyStore(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() { return uuid; }

    public int size() { return slots.length; }

    public Pokemon get(int slot) { return slots[slot]; }

    public void set(int slot, Pokemon pokemon) {
        slots[slot] = pokemon;
        pokemon.setStore(this);
    }

    /** Puts the Pokémon in the first empty slot; false when the party is full. */
    public boolean add(Pokemon pokemon) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == null) {
                set(slot, pokemon);
                return true;
            }
        }
        return false;
    }

    public int occupied() {
        return (int) Arrays.stream(slots).filter(Objects::nonNull).count();
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return Arrays.stream(slots).filter(Objects::nonNull).iterator();
    }
}
