// Stand-in for Bukkit's BukkitScheduler: tasks queued for the next server tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<Map.Entry<JavaPlugin, Runnable>> queued = new ArrayList<>();

    public void runTask(JavaPlugin plugin, Runnable task) { queued.add(Map.entry(plugin, task)); }

    public void cancelTasks(JavaPlugin plugin) { queued.removeIf(task -> task.getKey() == plugin); }

    /** One server tick: runs the tasks queued before it. */
    public void tick() {
        List<Map.Entry<JavaPlugin, Runnable>> now = List.copyOf(queued);
        queued.clear();
        now.forEach(task -> task.getValue().run());
    }
}
