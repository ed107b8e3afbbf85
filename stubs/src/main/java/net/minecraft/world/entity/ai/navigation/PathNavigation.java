// Stand-in for Minecraft's PathNavigation: walks its mob to an entity until it is within reach.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class PathNavigation {

    /** A path to an entity ends this close to it. */
    private static final double REACH = 2.0;

    private final Mob mob;
    private Entity target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(Entity entity, double speed) {
        this.target = entity;
        this.speed = speed;
        return true;
    }

    /** One step of the path; the path ends when the mob arrives or the target is gone. */
    public void tick() {
        if (target == null) return;
        if (!target.isAlive() || mob.stepToward(target.position(), speed, REACH)) target = null;
    }
}
