// Stand-in for Bukkit's OfflinePlayer: a player by id, with a name only if they ever joined.
package org.bukkit;

import java.util.UUID;

public class OfflinePlayer {
    private final UUID id;
    private final String name;

    public OfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() { return id; }

    public String getName() { return name; }

    public boolean hasPlayedBefore() { return name != null; }
}
