// Stand-in for Minecraft's CommandSourceStack: who runs a command, a player or the server console
// (no entity). What it sends to the console is printed as "console: TEXT".
package net.minecraft.commands;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {

    private final Entity entity;

    public CommandSourceStack(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public void sendFailure(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        } else {
            System.out.println("console: " + ChatFormatting.stripFormatting(message.getString()));
        }
    }
}
