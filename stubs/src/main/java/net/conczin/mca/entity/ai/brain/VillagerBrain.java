// Stand-in for MCA's VillagerBrain: a villager's personality, mood and memories of each player.
package net.conczin.mca.entity.ai.brain;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.conczin.mca.entity.ai.Memories;
import net.conczin.mca.entity.ai.relationship.Personality;
import net.minecraft.world.entity.player.Player;

/**
 * Holds a villager's personality, an unbounded mood total, and each player's memories, created on
 * first lookup by UUID.
 */
public class VillagerBrain<E extends VillagerEntityMCA> {

    private final Personality personality;
    private final Map<UUID, Memories> memories = new HashMap<>();
    private int moodValue;

    public VillagerBrain(Personality personality) {
        this.personality = personality;
    }

    public Personality getPersonality() { return personality; }

    public int getMoodValue() { return moodValue; }

    public void modifyMoodValue(int change) { moodValue += change; }

    public Memories getMemoriesForPlayer(Player player) {
        return memories.computeIfAbsent(player.getUUID(), uuid -> new Memories());
    }
}
