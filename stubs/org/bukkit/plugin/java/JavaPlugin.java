// Stand-in for Bukkit's JavaPlugin: a plug-in, named by the server that loads it.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

public class JavaPlugin {
    private String name;

    /** The server gives the plug-in the name in its plugin.yml before enabling it. */
    public final void setName(String name) { this.name = name; }

    public void onEnable() {}

    public void onDisable() {}

    public final String getName() { return name; }

    public final Logger getLogger() { return Logger.getLogger(name); }
}
