// Stand-in for Minecraft's Entity: an id, a position, a delta movement, a box from its size, its level.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** tickCount, advanced by the host. */
    public int f_19797_;
    private final int id = NEXT_ID.incrementAndGet();
    private final Level level;
    private final double width;
    private final double height;
    private Vec3 position = new Vec3(0, 0, 0);
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private boolean alive = true;

    public Entity(Level level, double width, double height) {
        this.level = level;
        this.width = width;
        this.height = height;
        level.addEntity(this);
    }

    /** Host only: places the entity. */
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Host only: the entity dies. */
    public void kill() {
        alive = false;
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** position */
    public Vec3 m_20182_() {
        return position;
    }

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement */
    public void m_20256_(Vec3 delta) {
        deltaMovement = delta;
    }

    /** setDeltaMovement */
    public void m_20334_(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    /** getBoundingBox: width across X and Z, height up from the feet. */
    public AABB m_20191_() {
        double half = width / 2;
        return new AABB(position.f_82479_ - half, position.f_82480_, position.f_82481_ - half,
                position.f_82479_ + half, position.f_82480_ + height, position.f_82481_ + half);
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** isAlive */
    public boolean m_6084_() {
        return alive;
    }

    /** move: without blocks to collide with, the whole movement is applied. */
    public void m_6478_(MoverType type, Vec3 movement) {
        setPos(position.f_82479_ + movement.f_82479_, position.f_82480_ + movement.f_82480_,
                position.f_82481_ + movement.f_82481_);
    }
}
