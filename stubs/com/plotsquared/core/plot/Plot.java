// Stand-in for PlotSquared's Plot: its id and the players on its lists.
package com.plotsquared.core.plot;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Holds a plot's id and its owner, member, trusted and denied players as in-memory sets; getId
 * gives a String here, whereas PlotSquared's Plot gives a PlotId.
 */
public final class Plot {
    private final String id;
    private final Set<UUID> owners = new LinkedHashSet<>(), members = new LinkedHashSet<>(),
        trusted = new LinkedHashSet<>(), denied = new LinkedHashSet<>();

    public Plot(String id) { this.id = id; }

    public String getId() { return id; }

    public boolean hasOwner() { return !owners.isEmpty(); }

    /** As a claim does: the player becomes the plot's owner. */
    public void setOwner(UUID owner) {
        owners.clear();
        owners.add(owner);
    }

    public Set<UUID> getOwners() { return owners; }

    public Set<UUID> getMembers() { return members; }

    public Set<UUID> getTrusted() { return trusted; }

    public Set<UUID> getDenied() { return denied; }

    public void addMember(UUID player) { members.add(player); }

    public void removeMember(UUID player) { members.remove(player); }

    public void addTrusted(UUID player) { trusted.add(player); }

    public void removeTrusted(UUID player) { trusted.remove(player); }

    public void addDenied(UUID player) { denied.add(player); }

    public void removeDenied(UUID player) { denied.remove(player); }
}
