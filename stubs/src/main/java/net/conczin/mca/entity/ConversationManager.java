// Stand-in for MCA's ConversationManager: a villager's spoken lines, shown as chat bubbles to the players
// nearby; the stand-in prints a shown line as "bubble VILLAGER: TEXT".
package net.conczin.mca.entity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class ConversationManager {

    /** Players within 32 blocks see a bubble. */
    private static final double BUBBLE_RANGE_SQ = 32.0 * 32.0;

    public void addMessage(Entity speaker, Component message) {
        if (speaker.level() instanceof ServerLevel level
                && level.players().stream().anyMatch(player -> player.distanceToSqr(speaker) <= BUBBLE_RANGE_SQ)) {
            System.out.println("bubble " + speaker.getName().getString() + ": " + ChatFormatting.stripFormatting(message.getString()));
        }
    }
}
