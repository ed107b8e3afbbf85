// Stand-in for Minecraft's ServerPlayer: a player on the server, whose system messages the stand-in
// prints as "chat NAME: TEXT". Its UUID is the offline-mode UUID of its name, as on a server without
// sign-in, so the same name is the same player after a restart.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public void sendSystemMessage(Component message) {
        System.out.println("chat " + getName().getString() + ": " + ChatFormatting.stripFormatting(message.getString()));
    }
}
