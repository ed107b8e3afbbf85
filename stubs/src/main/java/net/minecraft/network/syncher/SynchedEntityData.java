// Stand-in for Minecraft's SynchedEntityData: an entity's values that the game sends to clients.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {

    private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        values.put(accessor, value);
    }
}
