// Stand-in for the Bukkit server API: the server's worlds, players, plug-ins and scheduler.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final PluginManager pluginManager = new PluginManager();
    private static final BukkitScheduler scheduler = new BukkitScheduler();
    private static final Map<String, World> worlds = new HashMap<>();
    /** Every player who ever joined, by name. */
    private static final Map<String, Player> players = new HashMap<>();

    private Bukkit() {}

    public static PluginManager getPluginManager() { return pluginManager; }

    public static BukkitScheduler getScheduler() { return scheduler; }

    /** Null for a world that is not loaded. */
    public static World getWorld(String name) { return worlds.get(name); }

    /** Loads a world, as the server does at start. */
    public static World createWorld(String name) { return worlds.computeIfAbsent(name, World::new); }

    /** The server's side of a join: the same player each time a name joins. */
    public static Player join(String name, Location at) {
        Player player = players.computeIfAbsent(name, known -> new Player(offlineId(known), known));
        player.join(at);
        return player;
    }

    public static Player getPlayerExact(String name) {
        Player player = players.get(name);
        return player != null && player.isOnline() ? player : null;
    }

    public static Player getPlayer(UUID id) {
        OfflinePlayer known = getOfflinePlayer(id);
        return known instanceof Player && ((Player) known).isOnline() ? (Player) known : null;
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player player : players.values()) if (player.getUniqueId().equals(id)) return player;
        return new OfflinePlayer(id, null);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer known = players.get(name);
        return known != null ? known : new OfflinePlayer(offlineId(name), null);
    }

    /** A server without sign-in gives each name the same id every time. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
