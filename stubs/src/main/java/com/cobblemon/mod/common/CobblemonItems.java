// Stand-in for Cobblemon's CobblemonItems: two Poké Balls, tagged cobblemon:poke_balls, and Rare Candy.
package com.cobblemon.mod.common;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Only three items exist here, while Cobblemon's CobblemonItems registers many more.
 */
public final class CobblemonItems {

    private static final Set<ResourceLocation> POKE_BALLS = Set.of(ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_balls"));

    public static final Item POKE_BALL = new Item("Poké Ball", POKE_BALLS);
    public static final Item GREAT_BALL = new Item("Great Ball", POKE_BALLS);
    public static final Item RARE_CANDY = new Item("Rare Candy", Set.of());

    private CobblemonItems() {}
}
