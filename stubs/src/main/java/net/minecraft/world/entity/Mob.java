// Stand-in for Minecraft's Mob: an entity with AI that walks to its brain's walk target, or else where
// its navigation was sent, at a plain pace. A mob with no AI, or asleep, stays where it is.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {

    /** Blocks walked per tick at a speed modifier of 1. */
    private static final double BASE_STEP = 0.5;

    private final Brain<Mob> brain = new Brain<>();
    private final PathNavigation navigation = new PathNavigation(this);
    private boolean noAi;

    protected Mob(Level level, String name, float width, float height) {
        super(level, name, width, height);
    }

    public boolean isNoAi() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public Brain<Mob> getBrain() { return brain; }

    public PathNavigation getNavigation() { return navigation; }

    @Override
    public void tick() {
        if (noAi || isSleeping() || !isAlive()) return;
        Optional<WalkTarget> walk = brain.getMemory(MemoryModuleType.WALK_TARGET);
        if (walk.isPresent()) {
            BlockPos target = walk.get().getTarget();
            // A path ends on a whole block, so the mob stops a block inside the close-enough
            // distance of the target block's centre.
            Vec3 centre = new Vec3(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
            if (stepToward(centre, walk.get().getSpeedModifier(), Math.max(0.5, walk.get().getCloseEnoughDist() - 1))) {
                brain.eraseMemory(MemoryModuleType.WALK_TARGET);
            }
        } else {
            navigation.tick();
        }
    }

    /** Takes one step toward the point and tells whether the mob is now within the stop distance. */
    public boolean stepToward(Vec3 destination, double speed, double stopDistance) {
        Vec3 from = position();
        double distance = Math.sqrt(from.distanceToSqr(destination));
        if (distance <= stopDistance) return true;
        double step = Math.min(BASE_STEP * speed, distance - stopDistance);
        setPos(from.x + (destination.x - from.x) / distance * step,
                from.y + (destination.y - from.y) / distance * step,
                from.z + (destination.z - from.z) / distance * step);
        return distance - step <= stopDistance;
    }
}
