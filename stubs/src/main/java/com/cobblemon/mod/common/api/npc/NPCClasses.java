// Stand-in for Cobblemon's NPCClasses: the registered NPC classes; the stand-in registers
// cobblemon:standard.
package com.cobblemon.mod.common.api.npc;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class NPCClasses {

    private static final Map<ResourceLocation, NPCClass> CLASSES = new LinkedHashMap<>();

    static {
        // Filled in code when the class loads, while Cobblemon's NPCClasses loads its classes from
        // data files.
        NPCClass standard = new NPCClass();
        standard.setId(ResourceLocation.fromNamespaceAndPath("cobblemon", "standard"));
        standard.setResourceIdentifier(standard.getId());
        standard.setNames(List.of(Component.literal("Trainer")));
        CLASSES.put(standard.getId(), standard);
    }

    private NPCClasses() {}

    public static NPCClass getByIdentifier(ResourceLocation id) {
        return CLASSES.get(id);
    }

    public static Collection<NPCClass> getClasses() {
        return CLASSES.values();
    }
}
