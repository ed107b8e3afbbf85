// Stand-in for Cobblemon's CobblemonEntities: the NPC entity type.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

import net.minecraft.world.entity.EntityType;

public final class CobblemonEntities {

    public static final EntityType<NPCEntity> NPC = new EntityType<>(NPCEntity::new);

    private CobblemonEntities() {}
}
