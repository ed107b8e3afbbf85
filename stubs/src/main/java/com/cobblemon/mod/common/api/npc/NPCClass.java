// Stand-in for Cobblemon's NPCClass: the kind of an NPC, with its names and its model, battle and
// interaction settings. The stand-in draws no model and runs no NPC dialogue, so it carries those
// settings through as given.
package com.cobblemon.mod.common.api.npc;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class NPCClass {

    private ResourceLocation id;
    private ResourceLocation resourceIdentifier;
    /**
     * hitbox, variations' values, battleConfiguration and interaction are plain Object here, while
     * Cobblemon's NPCClass gives them their own types, so this stub accepts any value.
     */
    private Object hitbox;
    private float modelScale = 1.0F;
    private Map<String, Object> variations;
    private Set<String> aspects;
    private Object battleConfiguration;
    private int skill;
    private boolean autoHealParty;
    private boolean randomizePartyOrder;
    private ResourceLocation battleTheme;
    private Object interaction;
    private List<Component> names = List.of();

    public ResourceLocation getId() { return id; }

    public void setId(ResourceLocation id) { this.id = id; }

    public ResourceLocation getResourceIdentifier() { return resourceIdentifier; }

    public void setResourceIdentifier(ResourceLocation resourceIdentifier) { this.resourceIdentifier = resourceIdentifier; }

    public Object getHitbox() { return hitbox; }

    public void setHitbox(Object hitbox) { this.hitbox = hitbox; }

    public float getModelScale() { return modelScale; }

    public void setModelScale(float modelScale) { this.modelScale = modelScale; }

    public Map<String, Object> getVariations() { return variations; }

    public void setVariations(Map<String, Object> variations) { this.variations = variations; }

    public Set<String> getAspects() { return aspects; }

    public void setAspects(Set<String> aspects) { this.aspects = aspects; }

    public Object getBattleConfiguration() { return battleConfiguration; }

    public void setBattleConfiguration(Object battleConfiguration) { this.battleConfiguration = battleConfiguration; }

    public int getSkill() { return skill; }

    public void setSkill(int skill) { this.skill = skill; }

    public boolean getAutoHealParty() { return autoHealParty; }

    public void setAutoHealParty(boolean autoHealParty) { this.autoHealParty = autoHealParty; }

    public boolean getRandomizePartyOrder() { return randomizePartyOrder; }

    public void setRandomizePartyOrder(boolean randomizePartyOrder) { this.randomizePartyOrder = randomizePartyOrder; }

    public ResourceLocation getBattleTheme() { return battleTheme; }

    public void setBattleTheme(ResourceLocation battleTheme) { this.battleTheme = battleTheme; }

    public Object getInteraction() { return interaction; }

    public void setInteraction(Object interaction) { this.interaction = interaction; }

    public List<Component> getNames() { return names; }

    public void setNames(List<Component> names) { this.names = names; }
}
