// Stand-in for Bukkit's PluginManager: the enabled plug-ins and the event handlers they registered.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method) {}

    private final Map<String, JavaPlugin> enabled = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    /** Null unless a plug-in of that name is enabled. */
    public JavaPlugin getPlugin(String name) { return enabled.get(name); }

    /**
     * Unlike Bukkit, it does not check whether the plug-in is already enabled.
     */
    public void enablePlugin(JavaPlugin plugin) {
        enabled.put(plugin.getName(), plugin);
        plugin.onEnable();
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (enabled.get(plugin.getName()) != plugin) return;
        plugin.onDisable();
        enabled.remove(plugin.getName());
        handlers.removeIf(handler -> handler.plugin == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            // Priority and ignoreCancelled are ignored, so handlers run in registration order;
            // Bukkit orders them by priority.
            if (method.isAnnotationPresent(EventHandler.class)) handlers.add(new Handler(plugin, listener, method));
        }
    }

    /** Each handler gets only the events of its parameter's own class. */
    public void callEvent(PlayerEvent event) {
        for (Handler handler : List.copyOf(handlers)) {
            // Bukkit would also pass PlayerTeleportEvent to PlayerMoveEvent handlers.
            if (handler.method.getParameterTypes()[0] != event.getClass()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e.getCause());
            }
        }
    }
}
