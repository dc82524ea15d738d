// Stand-in for Brigadier, written here for the console server in stubs/standin.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** An argument that takes one word of the command line. */
public final class StringArgumentType {
    private static final StringArgumentType WORD = new StringArgumentType();

    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return WORD;
    }

    /**
     * An absent name gives null here, where Brigadier throws.
     */
    public static String getString(CommandContext<?> context, String name) {
        return context.arguments().get(name);
    }
}
