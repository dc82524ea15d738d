// Stand-in for Brigadier, written here for the console server in stubs/standin.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.suggestion.SuggestionProvider;

public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {
    /**
     * No type is kept, so any word fits, unlike Brigadier's word().
     */
    public RequiredArgumentBuilder(String name) {
        super(name, true);
    }

    @Override
    protected RequiredArgumentBuilder<S> getThis() {
        return this;
    }

    public RequiredArgumentBuilder<S> suggests(SuggestionProvider<S> provider) {
        this.suggestions = provider;
        return this;
    }
}
