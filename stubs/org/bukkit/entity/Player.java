// Stand-in for Bukkit's Player: a player who joined, where they stand; join, quit and move play the server.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class Player extends OfflinePlayer {
    private Location location;
    private boolean online;

    public Player(UUID id, String name) { super(id, name); }

    public Location getLocation() { return location; }

    public boolean isOnline() { return online; }

    public void join(Location at) {
        location = at;
        online = true;
        Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(this));
    }

    public void quit() {
        Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(this));
        online = false;
    }

    /** A walk: the event from where they stand, then they stand there. */
    public void move(Location to) {
        Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(this, location, to));
        location = to;
    }

    public boolean teleport(Location to) {
        Bukkit.getPluginManager().callEvent(new PlayerTeleportEvent(this, location, to));
        location = to;
        return true;
    }
}
