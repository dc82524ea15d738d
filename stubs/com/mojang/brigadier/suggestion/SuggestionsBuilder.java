// Stand-in for Brigadier, written here for the console server in stubs/standin.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Gathers the completions offered for the word being typed. */
public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> suggestions = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    public String getRemainingLowerCase() {
        return remaining.toLowerCase(Locale.ROOT);
    }

    public SuggestionsBuilder suggest(String text) {
        suggestions.add(text);
        return this;
    }

    public CompletableFuture<List<String>> buildFuture() {
        // Order and duplicates are kept here, where Brigadier sorts and dedupes.
        return CompletableFuture.completedFuture(List.copyOf(suggestions));
    }
}
