// Stand-in for the script engine's API: addons register words and events; scripts load and their handlers fire.
package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.runtime.ExecutionContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ZenleNixAPI {
    public interface StatementRule {
        boolean matches(Reader line);

        Node.Statement parse(Reader line);
    }

    public interface ExpressionRule {
        boolean matches(Reader line);

        Node.Expression parse(Reader line);
    }

    private record Step(int line, Node.Statement statement) {}

    private record Handler(String event, String script, List<Step> body) {}

    /** What each addon registered, by the addon's name. */
    private static final List<Map.Entry<String, String>> events = new ArrayList<>();
    private static final List<Map.Entry<String, StatementRule>> statements = new ArrayList<>();
    static final List<Map.Entry<String, ExpressionRule>> expressions = new ArrayList<>();
    private static final List<Handler> handlers = new ArrayList<>();

    private ZenleNixAPI() {}

    public static void registerEvent(String addon, String[] names) {
        for (String name : names) events.add(Map.entry(addon, name));
    }

    public static void registerStatement(String addon, StatementRule rule) { statements.add(Map.entry(addon, rule)); }

    public static void registerExpression(String addon, ExpressionRule rule) { expressions.add(Map.entry(addon, rule)); }

    public static void unregister(String addon) {
        events.removeIf(entry -> entry.getKey().equals(addon));
        statements.removeIf(entry -> entry.getKey().equals(addon));
        expressions.removeIf(entry -> entry.getKey().equals(addon));
    }

    /** Runs every loaded handler of the event, as the online player with that id. */
    public static void fire(String event, String arg, Map<String, Object> locals, UUID playerId) {
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.event.equals(event)) run(handler.body, new ExecutionContext(Bukkit.getPlayer(playerId), handler.script, locals));
        }
    }

    /**
     * Loads a script: 'on <event>:' opens a handler of the indented lines under it; other lines run
     * at once as the player. A wrong line is reported with its script and line, and skipped.
     */
    public static void load(String script, List<String> lines, Player player) {
        ExecutionContext top = new ExecutionContext(player, script, new HashMap<>());
        List<Step> body = null;
        for (int line = 1; line <= lines.size(); line++) {
            String text = lines.get(line - 1);
            if (text.isBlank()) continue;
            boolean indented = Character.isWhitespace(text.charAt(0));
            if (!indented) body = null;
            try {
                if (!indented && text.startsWith("on ") && text.endsWith(":")) {
                    String event = text.substring(3, text.length() - 1).trim();
                    body = new ArrayList<>();
                    if (events.stream().noneMatch(entry -> entry.getValue().equals(event))) {
                        throw new IllegalArgumentException("no addon has the event '" + event + "'");
                    }
                    handlers.add(new Handler(event, script, body));
                } else if (body != null) {
                    body.add(new Step(line, statement(text)));
                } else {
                    run(List.of(new Step(line, statement(text))), top);
                }
            } catch (IllegalArgumentException e) {
                System.out.println(script + ":" + line + ": " + e.getMessage());
            }
        }
    }

    private static Node.Statement statement(String text) {
        Reader line = new Reader(text);
        Node.Statement statement = null;
        if (line.matchWord("print")) {
            Node.Expression value = line.value();
            statement = ctx -> System.out.println(ctx.script + ":" + ctx.line + ": " + value.eval(ctx));
        } else {
            for (Map.Entry<String, StatementRule> rule : statements) {
                if (rule.getValue().matches(line)) {
                    statement = rule.getValue().parse(line);
                    break;
                }
            }
        }
        if (statement == null) throw new IllegalArgumentException("nothing here understands '" + text.trim() + "'");
        if (!line.atEnd()) throw line.fail("the end of the line");
        return statement;
    }

    private static void run(List<Step> steps, ExecutionContext ctx) {
        for (Step step : steps) {
            ctx.line = step.line;
            step.statement.run(ctx);
        }
    }
}
