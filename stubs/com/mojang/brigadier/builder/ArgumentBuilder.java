// Stand-in for Brigadier, written here for the console server in stubs/standin.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final String name;
    private final boolean argument;
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;
    protected SuggestionProvider<S> suggestions;

    protected ArgumentBuilder(String name, boolean argument) {
        this.name = name;
        this.argument = argument;
    }

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child.build());
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    /**
     * Brigadier's build is abstract, with each builder making its own node type; here both kinds
     * become one CommandNode record.
     */
    public CommandNode<S> build() {
        return new CommandNode<>(name, argument, requirement, command, suggestions, List.copyOf(children));
    }
}
