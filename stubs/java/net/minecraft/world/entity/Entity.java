// Stand-in for the game's entity: id, position and level.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.Level;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private Level level;
    private double x, y, z;

    public Entity(Level level) { this.level = level; }

    public int getId() { return id; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    /**
     * Only stores the coordinates; the game's setPos also moves the bounding box.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(Entity o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceTo(Entity o) { return (float) Math.sqrt(distanceToSqr(o)); }
}
