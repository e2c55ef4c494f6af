// Stand-in for the script engine's Reader: the words of one script line, read from left to right.
package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.runtime.LocationValue;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Reader {
    private final List<String> words = new ArrayList<>();
    private int at;

    /** Splits on spaces; a "quoted text" is one word. */
    public Reader(String line) {
        Matcher word = Pattern.compile("\"[^\"]*\"|\\S+").matcher(line);
        while (word.find()) words.add(word.group());
    }

    private String word(int ahead) { return at + ahead < words.size() ? words.get(at + ahead) : null; }

    boolean atEnd() { return at == words.size(); }

    IllegalArgumentException fail(String wanted) {
        return new IllegalArgumentException("expected " + wanted
            + (atEnd() ? " at the end" : " but found '" + word(0) + "'"));
    }

    public boolean peekWord(String word) { return peekWordAt(0, word); }

    public boolean peekWordAt(int ahead, String word) { return word.equals(word(ahead)); }

    public boolean matchWord(String word) {
        if (!peekWord(word)) return false;
        at++;
        return true;
    }

    public void expectWord(String word) {
        if (!matchWord(word)) throw fail("'" + word + "'");
    }

    /** The word after the last such word still to be read, or null. */
    public String wordAfterLast(String word) {
        int last = words.lastIndexOf(word);
        return last < at || last + 1 == words.size() ? null : words.get(last + 1);
    }

    /** An addon's expression, a "text", a number, a {_local} or 'location x y z in world'. */
    public Node.Expression value() {
        for (Map.Entry<String, ZenleNixAPI.ExpressionRule> rule : ZenleNixAPI.expressions) {
            if (rule.getValue().matches(this)) return rule.getValue().parse(this);
        }
        if (matchWord("location")) {
            double x = number("a number"), y = number("a number"), z = number("a number");
            expectWord("in");
            if (atEnd()) throw fail("a world");
            LocationValue where = new LocationValue(words.get(at++), x, y, z);
            return ctx -> where;
        }
        String word = word(0);
        if (word != null && word.length() > 1 && word.startsWith("\"") && word.endsWith("\"")) {
            at++;
            String text = word.substring(1, word.length() - 1);
            return ctx -> text;
        }
        if (word != null && word.matches("\\{_.+}")) {
            at++;
            String local = word.substring(1, word.length() - 1);
            return ctx -> ctx.locals.get(local);
        }
        Double number = number("a value");
        return ctx -> number;
    }

    private double number(String wanted) {
        try {
            double number = Double.parseDouble(String.valueOf(word(0)));
            at++;
            return number;
        } catch (NumberFormatException e) {
            throw fail(wanted);
        }
    }

    /** The word 'player', which gives null: the script's own player. Else a value. */
    public Node.Expression audience() {
        return matchWord("player") ? ctx -> null : value();
    }
}
