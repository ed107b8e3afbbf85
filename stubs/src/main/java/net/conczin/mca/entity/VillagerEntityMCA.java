// Stand-in for MCA's VillagerEntityMCA: a villager with a personality, mood and hearts in its villager
// brain, an inventory, and a conversation manager.
package net.conczin.mca.entity;

import net.conczin.mca.entity.ai.brain.VillagerBrain;
import net.conczin.mca.entity.ai.relationship.Personality;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class VillagerEntityMCA extends Mob {

    public final ConversationManager conversationManager = new ConversationManager();

    private final VillagerBrain<VillagerEntityMCA> villagerBrain;
    private final SimpleContainer inventory = new SimpleContainer(27);

    public VillagerEntityMCA(Level level, String name, Personality personality) {
        super(level, name, 0.6F, 1.95F);
        this.villagerBrain = new VillagerBrain<>(personality);
    }

    public VillagerBrain<VillagerEntityMCA> getVillagerBrain() { return villagerBrain; }

    public SimpleContainer getInventory() { return inventory; }
}
