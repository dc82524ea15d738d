// Stand-in for Brigadier, written here for the console server in stubs/standin.
package com.mojang.brigadier.tree;

import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.suggestion.SuggestionProvider;

/**
 * One word of a command: a literal matches its name, an argument takes any word under its name.
 * command is null where the words may not stop; suggestions is null where none are offered.
 */
public record CommandNode<S>(String name, boolean argument, Predicate<S> requirement, Command<S> command,
                             SuggestionProvider<S> suggestions, List<CommandNode<S>> children) {
}
