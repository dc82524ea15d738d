// Stand-in for the Paper API, written here for the console server in stubs/standin.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

/** The registrar that the COMMANDS lifecycle event hands out: it adds commands to the server's dispatcher. */
public final class Commands {
    private final List<CommandNode<CommandSourceStack>> dispatcher;

    public Commands(List<CommandNode<CommandSourceStack>> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return new LiteralArgumentBuilder<>(literal);
    }

    public static RequiredArgumentBuilder<CommandSourceStack> argument(String name, StringArgumentType type) {
        // The type is ignored here, where Paper uses it to parse the word.
        return new RequiredArgumentBuilder<>(name);
    }

    /** The console shows no descriptions, and this plugin gives no aliases. */
    public void register(CommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        dispatcher.add(node);
    }
}
