// Stand-in for Brigadier, written here for the console server in stubs/standin.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    /**
     * Unlike Brigadier, run declares no CommandSyntaxException.
     */
    int run(CommandContext<S> context);
}
