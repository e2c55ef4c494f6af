package dev.zenlenix.plots;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.runtime.LocationValue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Reads plots from PlotSquared by reflection; without PlotSquared the plugin disables itself. */
public final class HyperPlotsPlugin extends JavaPlugin implements PlotSyntax.Plots, Listener {

    /**
     * Set only after PlotSyntax.register has run, so onDisable unregisters nothing when the plugin
     * turned itself off before getting that far.
     */
    private boolean registered;
    /** BukkitUtil.adapt(Location), looked up once at start; null if this PlotSquared lacks it. */
    private Method adapt;

    /** The plot each player is standing on, so that entering one fires once, not once a tick. */
    private final Map<UUID, String> standing = new HashMap<>();

    @Override
    public void onEnable() {
        if (Bukkit.getPluginManager().getPlugin("PlotSquared") == null) {
            getLogger().severe("HyperPlots needs PlotSquared, which is not running. Install PlotSquared and restart.");
            // Disabling here still runs onDisable, which finds registered false and leaves the
            // script words alone.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        try {
            // Looked up once. If the lookup fails, adapt stays null, and every lookup below then
            // gives null or an empty list instead of throwing.
            adapt = Class.forName("com.plotsquared.bukkit.util.BukkitUtil")
                .getMethod("adapt", Location.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            adapt = null;
        }

        // Registered even when adapt is null, so scripts using the plot words still load; they
        // just get nothing back.
        PlotSyntax.register(this);
        registered = true;
        Bukkit.getPluginManager().registerEvents(this, this);

        if (adapt == null) {
            getLogger().severe("HyperPlots does not know this version of PlotSquared (it is written for 6 and 7): "
                + "the words load, but they give nothing and 'on plot enter' does not run.");
        } else {
            getLogger().info("Scripts can now use 'on plot enter', 'on plot leave', 'plot at <location>' "
                + "and 'owner of plot at <location>'.");
        }
    }

    @Override
    public void onDisable() {
        if (registered) ZenleNixAPI.unregister(PlotSyntax.ADDON);
        standing.clear();
    }

    /** Calls a public no-argument method by name, with access checks turned off. */
    private static Object call(Object target, String method) throws ReflectiveOperationException {
        Method found = target.getClass().getMethod(method);
        found.setAccessible(true);
        return found.invoke(target);
    }

    /** The plot standing at a place, or null if the place is no plot, no world, or no PlotSquared. */
    private Object plot(Location where) {
        // Null or empty covers no PlotSquared method, no location and an unloaded or missing
        // world.
        if (adapt == null || where == null || where.getWorld() == null) return null;
        try {
            Object place = adapt.invoke(null, where);
            return place == null ? null : call(place, "getPlot");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * The plot's id as text. Null when there is no plot or getId cannot be called; callers treat
     * null as "not on a plot".
     */
    private static String id(Object plot) {
        if (plot == null) return null;
        try { return String.valueOf(call(plot, "getId")); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { return null; }
    }

    /** Turns the UUIDs on one of a plot's lists into the names of the players known to the server. */
    private static List<Object> names(Object plot, String method) {
        // Never returns null. Entries that are not UUIDs, and players the server has no name for,
        // are skipped. If a call fails partway, the names gathered so far are kept.
        List<Object> out = new ArrayList<>();
        if (plot == null) return out;
        try {
            Object ids = call(plot, method);
            if (!(ids instanceof Collection)) return out;
            for (Object each : (Collection<?>) ids) {
                if (each instanceof UUID) {
                    OfflinePlayer known = Bukkit.getOfflinePlayer((UUID) each);
                    if (known.getName() != null) out.add(known.getName());
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        return out;
    }

    /**
     * With no name, this is the script's own player, if that is a Player. With a name, it is only
     * an online player with exactly that name.
     */
    private Player player(ExecutionContext ctx, String who) {
        return who == null
            ? (ctx.player instanceof Player ? (Player) ctx.player : null)
            : Bukkit.getPlayerExact(who);
    }

    private static Location location(Object value) {
        if (!(value instanceof LocationValue)) return null;
        LocationValue at = (LocationValue) value;
        World world = Bukkit.getWorld(at.world);
        // Null when the named world is not loaded, which plot() then treats as no plot.
        return world == null ? null : new Location(world, at.x, at.y, at.z);
    }

    @Override
    public Object at(ExecutionContext ctx, String what, Object where, String who) {
        Location place;
        // No location means the named player's own location, or the script player's.
        if (where == null) {
            Player player = player(ctx, who);
            place = player == null ? null : player.getLocation();
        } else {
            place = location(where);
        }
        Object plot = plot(place);
        switch (what) {
            case "id":      return id(plot);
            case "claimed":
                // With no plot this is false without any call. If hasOwner cannot be called, a
                // non-empty owner list counts as claimed.
                try { return plot != null && Boolean.TRUE.equals(call(plot, "hasOwner")); }
                catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    return !names(plot, "getOwners").isEmpty();
                }
            // The first known owner's name, or null when none is known.
            case "owner":   { List<Object> owners = names(plot, "getOwners"); return owners.isEmpty() ? null : owners.get(0); }
            case "owners":  return names(plot, "getOwners");
            case "members": return names(plot, "getMembers");
            case "trusted": return names(plot, "getTrusted");
            // Every other value, including "denied", reads the denied list.
            default:        return names(plot, "getDenied");
        }
    }

    @Override
    public void list(ExecutionContext ctx, String how, String who, Object where) {
        Object plot = plot(location(where));
        UUID id = null;
        // Online players are found first. Offline ones count only if they have played here before,
        // so a name never seen gives no UUID.
        Player online = player(ctx, who);
        if (online != null) id = online.getUniqueId();
        else if (who != null) {
            OfflinePlayer known = Bukkit.getOfflinePlayer(who);
            id = known.hasPlayedBefore() ? known.getUniqueId() : null;
        }
        if (plot == null || id == null) {
            // A missing plot is reported in preference to an unknown player.
            getLogger().warning(ctx.script + ":" + ctx.line + (plot == null
                ? " there is no plot at that place" : " nobody called '" + who + "' has played here"));
            return;
        }
        try {
            // Each change throws on failure, so a failing call leaves the later lists untouched.
            if (how.equals("remove")) {
                change(plot, "removeMember", id);
                change(plot, "removeTrusted", id);
                change(plot, "removeDenied", id);
            } else {
                // A plot holds each player on one list, so a new list takes them off the others.
                if (!how.equals("member"))  change(plot, "removeMember", id);
                if (!how.equals("trusted")) change(plot, "removeTrusted", id);
                if (!how.equals("denied"))  change(plot, "removeDenied", id);
                // The add comes last, after the player is off the other lists. For example,
                // "trusted" removes from members and denied, then calls addTrusted.
                change(plot, how.equals("member") ? "addMember" : how.equals("trusted") ? "addTrusted" : "addDenied", id);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            getLogger().warning(ctx.script + ":" + ctx.line
                + " this version of PlotSquared did not take the change: " + e);
        }
    }

    /** Calls one of PlotSquared's UUID-taking methods by name. */
    private static void change(Object plot, String method, UUID id) throws ReflectiveOperationException {
        // Only a public method that takes exactly one UUID is found.
        Method found = plot.getClass().getMethod(method, UUID.class);
        found.setAccessible(true);
        found.invoke(plot, id);
    }

    @Override
    public Object of(ExecutionContext ctx, String what, String who) {
        List<Object> ids = new ArrayList<>();
        Player player = player(ctx, who);
        // adapt being null means this PlotSquared is not usable, so the Player overload is not
        // tried. That overload is looked up on every call.
        if (player != null && adapt != null) {
            try {
                Object theirs = Class.forName("com.plotsquared.bukkit.util.BukkitUtil")
                    .getMethod("adapt", Player.class).invoke(null, player);
                Object owned = theirs == null ? null : call(theirs, "getPlots");
                if (owned instanceof Collection) {
                    for (Object plot : (Collection<?>) owned) {
                        String id = id(plot);
                        if (id != null) ids.add(id);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        }
        // The count is a Double of the list size, so 3 plots give 3.0. Otherwise the list of ids
        // is returned.
        return what.equals("count") ? Double.valueOf(ids.size()) : ids;
    }

    /** Fires 'on plot enter' and 'on plot leave' for a move, once per plot crossed. */
    private void moved(Player player, Location to) {
        Object plot = plot(to);
        String now = id(plot);
        String before = standing.get(player.getUniqueId());
        // Same plot as before, or still on none: nothing fires.
        if (now == null ? before == null : now.equals(before)) return;

        // Leave fires before enter, carrying the old plot's id, so going straight from one plot to
        // another gives both events in that order.
        if (before != null) {
            Map<String, Object> locals = new HashMap<>();
            locals.put("_plot", before);
            ZenleNixAPI.fire("plot leave", "", locals, player.getUniqueId());
        }
        // The map holds only players who are on a plot.
        if (now == null) standing.remove(player.getUniqueId());
        else {
            standing.put(player.getUniqueId(), now);
            Map<String, Object> locals = new HashMap<>();
            locals.put("_plot", now);
            List<Object> owners = names(plot, "getOwners");
            // _owner is null when the plot has no owner the server can name.
            locals.put("_owner", owners.isEmpty() ? null : owners.get(0));
            locals.put("_owners", owners);
            ZenleNixAPI.fire("plot enter", "", locals, player.getUniqueId());
        }
    }

    // Walking, teleporting and joining can each put a player on a different plot.

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        // Looking around is not leaving a plot; only a move from one block to another costs.
        if (from.getBlockX() == to.getBlockX() && from.getBlockZ() == to.getBlockZ()
            && from.getWorld() == to.getWorld()) return;
        moved(event.getPlayer(), to);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Teleports are always checked, even to the same block.
        if (event.getTo() != null) moved(event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Checked on the next tick, if the player is still online then.
        Bukkit.getScheduler().runTask(this, () -> {
            // The isOnline check keeps a player who quit before this tick from being put back into
            // standing after onQuit cleared them.
            if (player.isOnline()) moved(player, player.getLocation());
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the entry means the player's next join fires 'plot enter' again.
        standing.remove(event.getPlayer().getUniqueId());
    }
}
