// Stand-in for the script engine's parsed lines: what a statement does and what an expression gives.
package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;

public interface Node {
    @FunctionalInterface
    interface Statement { void run(ExecutionContext ctx); }

    @FunctionalInterface
    interface Expression { Object eval(ExecutionContext ctx); }
}
