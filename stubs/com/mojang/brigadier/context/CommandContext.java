// Stand-in for Brigadier, written here for the console server in stubs/standin.
package com.mojang.brigadier.context;

import java.util.Map;

/** A command being run: who runs it, and the words its arguments took, by argument name. */
public record CommandContext<S>(S source, Map<String, String> arguments) {
    public S getSource() {
        return source;
    }
}
