// Stand-in for the script engine's LocationValue: a place that a script names, in a world named by text.
package dev.zenlenix.runtime;

public final class LocationValue {
    public final String world;
    public final double x, y, z;

    public LocationValue(String world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
