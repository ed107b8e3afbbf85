// Stand-in for Fabric API's ServerWorldEvents: a server level unloads.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Only UNLOAD is here; Fabric API also has LOAD.
 */
public final class ServerWorldEvents {

    public static final Event<Unload> UNLOAD = new Event<>(listeners -> (server, world) -> {
        for (Unload listener : listeners) listener.onWorldUnload(server, world);
    });

    private ServerWorldEvents() {}

    @FunctionalInterface
    public interface Unload {
        void onWorldUnload(MinecraftServer server, ServerLevel world);
    }
}
