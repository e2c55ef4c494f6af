// Stand-in for the script engine's ExecutionContext: who a script line runs as, where it stands, and its locals.
package dev.zenlenix.runtime;

import java.util.Map;
import org.bukkit.entity.Player;

public final class ExecutionContext {
    public Player player;
    public String script;
    public int line;
    public final Map<String, Object> locals;

    public ExecutionContext(Player player, String script, Map<String, Object> locals) {
        this.player = player;
        this.script = script;
        this.locals = locals;
    }
}
