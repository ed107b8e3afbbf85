// Stand-in for Minecraft's Entity: a thing in a level, with a UUID, a name, a position, a bounding box
// and flags, removed with a reason.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER }

    private final Level level;
    private final String name;
    private final float width;
    private final float height;
    private final SynchedEntityData entityData = new SynchedEntityData();
    private UUID uuid;
    private double x, y, z;
    private boolean invisible;
    private RemovalReason removalReason;

    /**
     * Built from a name and a size, where the game's entities are made from their EntityType.
     */
    protected Entity(Level level, String name, float width, float height) {
        this.level = level;
        this.name = name;
        this.width = width;
        this.height = height;
        // A random version-4 UUID from the level's random, as the game makes them.
        RandomSource random = level.getRandom();
        this.uuid = new UUID(random.nextLong() & ~0xF000L | 0x4000L, random.nextLong() & 0x3FFFFFFFFFFFFFFFL | Long.MIN_VALUE);
    }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Level level() { return level; }

    public RandomSource getRandom() { return level.getRandom(); }

    public Component getName() { return Component.literal(name); }

    public Component getDisplayName() { return getName(); }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public double distanceToSqr(Entity other) {
        return position().distanceToSqr(other.position());
    }

    /** Drops the stack at the entity's position. */
    public ItemEntity spawnAtLocation(ItemStack stack) {
        // Unlike the game, an empty stack is dropped too instead of giving null, and the item gets
        // no pickup delay or random motion.
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        if (level instanceof ServerLevel serverLevel) serverLevel.addFreshEntity(item);
        return item;
    }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public SynchedEntityData getEntityData() { return entityData; }

    public boolean isAlive() { return removalReason == null; }

    public RemovalReason getRemovalReason() { return removalReason; }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    /** Sets the reason and takes the entity out of its level, once. */
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level instanceof ServerLevel serverLevel) serverLevel.removeEntity(this);
    }

    /** One server tick of the entity's own behaviour. */
    public void tick() {
    }
}
