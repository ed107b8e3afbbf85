// Stand-in for Cobblemon's NPCEntity: an NPC with an NPC class, which names it, and a party.
package com.cobblemon.mod.common.entity.npc;

import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class NPCEntity extends Mob {

    private NPCClass npc;
    private NPCPartyStore party;
    private float renderScale = 1.0F;
    private boolean hideNameTag;

    public NPCEntity(Level level) {
        super(level, "NPC", 0.6F, 1.8F);
    }

    @Override
    public Component getName() {
        return npc != null && !npc.getNames().isEmpty() ? npc.getNames().get(0) : super.getName();
    }

    public NPCClass getNpc() { return npc; }

    public void setNpc(NPCClass npc) { this.npc = npc; }

    public NPCPartyStore getParty() { return party; }

    public void setParty(NPCPartyStore party) { this.party = party; }

    public float getRenderScale() { return renderScale; }

    public void setRenderScale(float renderScale) { this.renderScale = renderScale; }

    /**
     * This stub only stores the flag and nothing reads it, whereas in Cobblemon it hides the NPC's
     * name tag.
     */
    public void setHideNameTag(boolean hideNameTag) { this.hideNameTag = hideNameTag; }
}
