// Stand-in for Minecraft's LivingEntity: an entity that can sleep.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {

    private boolean sleeping;

    protected LivingEntity(Level level, String name, float width, float height) {
        super(level, name, width, height);
    }

    public boolean isSleeping() { return sleeping; }

    /**
     * Takes no bed position, unlike the game's startSleeping(BlockPos).
     */
    public void startSleeping() { sleeping = true; }

    public void stopSleeping() { sleeping = false; }
}
