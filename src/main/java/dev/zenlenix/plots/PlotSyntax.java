package dev.zenlenix.plots;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.lang.Node;
import dev.zenlenix.runtime.ExecutionContext;

/** The plot words for scripts; the lookups themselves are done by a {@link Plots}. */
final class PlotSyntax {

    /**
     * The same name is used to register and to unregister in onDisable, so the two must match.
     */
    static final String ADDON = "HyperPlots";

    /**
     * at takes "id", "claimed", "owner", "owners", "members", "trusted" or "denied". of takes
     * "plots" or "count". list takes "member", "trusted", "denied" or "remove".
     */
    interface Plots {
        Object at(ExecutionContext ctx, String what, Object where, String who);
        Object of(ExecutionContext ctx, String what, String who);
        /** Adds, moves or removes a player on one of a plot's lists; does nothing unless implemented. */
        default void list(ExecutionContext ctx, String how, String who, Object where) {}
    }

    private PlotSyntax() {}

    private static String name(Object who) {
        // Null stays null, so Plots falls back to the script's own player. Anything else becomes
        // its text.
        return who == null ? null : String.valueOf(who);
    }

    static void register(Plots plots) {
        // These names must match the strings passed to ZenleNixAPI.fire in moved.
        ZenleNixAPI.registerEvent(ADDON, new String[] { "plot enter", "plot leave" });

        // 'add <who> to plot at ...', 'deny <who> from plot at ...' and 'remove <who> from plot at ...'.
        ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
            @Override public boolean matches(Reader line) {
                // Only the word after the last "to" or "from" is checked. The full form is
                // enforced by the expectWord calls in parse.
                return (line.peekWord("add") && "plot".equals(line.wordAfterLast("to")))
                    || ((line.peekWord("deny") || line.peekWord("remove")) && "plot".equals(line.wordAfterLast("from")));
            }

            @Override public Node.Statement parse(Reader line) {
                if (line.matchWord("add")) {
                    Node.Expression who = line.audience();
                    line.expectWord("to"); line.expectWord("plot"); line.expectWord("at");
                    Node.Expression where = line.value();
                    String how = "member";
                    // "as trusted" or "as member" only; with no "as", the player is added as a
                    // member.
                    if (line.matchWord("as")) {
                        if (line.matchWord("trusted")) how = "trusted"; else line.expectWord("member");
                    }
                    // A final copy of how, because how is reassigned above and the lambda needs
                    // one that is not.
                    String list = how;
                    return ctx -> plots.list(ctx, list, name(who.eval(ctx)), where.eval(ctx));
                }
                String how = line.matchWord("deny") ? "denied" : "remove";
                // matches allows only deny or remove here, so anything that is not deny must be
                // remove, which is consumed now.
                if (how.equals("remove")) line.expectWord("remove");
                Node.Expression who = line.audience();
                line.expectWord("from"); line.expectWord("plot"); line.expectWord("at");
                Node.Expression where = line.value();
                return ctx -> plots.list(ctx, how, name(who.eval(ctx)), where.eval(ctx));
            }
        });

        ZenleNixAPI.registerExpression(ADDON, new ZenleNixAPI.ExpressionRule() {
            @Override public boolean matches(Reader line) {
                return (line.peekWord("plot") && line.peekWordAt(1, "claimed") && line.peekWordAt(2, "at"))
                    || (line.peekWord("plot") && (line.peekWordAt(1, "at") || line.peekWordAt(1, "of")
                        || (line.peekWordAt(1, "count") && line.peekWordAt(2, "of"))))
                    || (line.peekWord("plots") && line.peekWordAt(1, "of"))
                    || ((line.peekWord("owner") || line.peekWord("owners") || line.peekWord("members")
                        || line.peekWord("trusted") || line.peekWord("denied"))
                        && line.peekWordAt(1, "of") && line.peekWordAt(2, "plot") && line.peekWordAt(3, "at"));
            }

            @Override public Node.Expression parse(Reader line) {
                if (line.matchWord("plots")) {
                    line.expectWord("of");
                    Node.Expression who = line.audience();
                    return ctx -> plots.of(ctx, "plots", name(who.eval(ctx)));
                }
                if (line.matchWord("plot")) {
                    if (line.matchWord("claimed")) {
                        line.expectWord("at");
                        Node.Expression where = line.value();
                        // No player name is passed, so the location given decides the plot.
                        return ctx -> plots.at(ctx, "claimed", where.eval(ctx), null);
                    }
                    if (line.matchWord("count")) {
                        line.expectWord("of");
                        Node.Expression who = line.audience();
                        return ctx -> plots.of(ctx, "count", name(who.eval(ctx)));
                    }
                    if (line.matchWord("of")) {
                        Node.Expression who = line.audience();
                        // No location is passed, so at() uses the plot the named player is
                        // standing on.
                        return ctx -> plots.at(ctx, "id", null, name(who.eval(ctx)));
                    }
                    // Every other "plot" form must be "plot at <location>".
                    line.expectWord("at");
                    Node.Expression where = line.value();
                    return ctx -> plots.at(ctx, "id", where.eval(ctx), null);
                }

                /* owner, owners, members, trusted or denied of plot at <location> */
                String what = line.matchWord("owner") ? "owner"
                    : line.matchWord("owners") ? "owners"
                    : line.matchWord("members") ? "members"
                    : line.matchWord("trusted") ? "trusted" : "denied";
                // None of the four words above matched, so "denied" has not been read yet and is
                // consumed here.
                if (what.equals("denied")) line.expectWord("denied");
                line.expectWord("of");
                line.expectWord("plot");
                line.expectWord("at");
                Node.Expression where = line.value();
                return ctx -> plots.at(ctx, what, where.eval(ctx), null);
            }
        });
    }
}
