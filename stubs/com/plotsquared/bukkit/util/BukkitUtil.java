// Stand-in for PlotSquared's BukkitUtil: every loaded world is a grid of 32-block plots with 8-block roads.
package com.plotsquared.bukkit.util;

import com.plotsquared.core.plot.Plot;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class BukkitUtil {
    /** A place as PlotSquared sees it; getPlot is null on a road. */
    public record Place(Plot plot) {
        public Plot getPlot() { return plot; }
    }

    /** A player as PlotSquared sees them. */
    public record PlotPlayer(UUID id) {
        public List<Plot> getPlots() {
            return plots.values().stream().filter(plot -> plot.getOwners().contains(id)).toList();
        }
    }

    /** Each plot that was asked for, by world and id, so the same one comes back. */
    private static final Map<String, Plot> plots = new LinkedHashMap<>();

    private BukkitUtil() {}

    public static Place adapt(Location where) {
        int x = where.getBlockX(), z = where.getBlockZ();
        if (Math.floorMod(x, 40) >= 32 || Math.floorMod(z, 40) >= 32) return new Place(null);
        String id = Math.floorDiv(x, 40) + ";" + Math.floorDiv(z, 40);
        return new Place(plots.computeIfAbsent(where.getWorld().getName() + "/" + id, key -> new Plot(id)));
    }

    public static PlotPlayer adapt(Player player) { return new PlotPlayer(player.getUniqueId()); }
}
