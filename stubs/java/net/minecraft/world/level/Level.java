// Stand-in for a game world: one per dimension, compared by reference.
package net.minecraft.world.level;

public class Level {
    private final String dimension;

    public Level(String dimension) { this.dimension = dimension; }

    public String dimension() { return dimension; }
}
