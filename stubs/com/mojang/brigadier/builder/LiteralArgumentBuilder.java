// Stand-in for Brigadier, written here for the console server in stubs/standin.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    public LiteralArgumentBuilder(String literal) {
        super(literal, false);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }
}
