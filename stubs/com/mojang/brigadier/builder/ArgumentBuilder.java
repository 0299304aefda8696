// Stand-in for Brigadier's argument builders (not served by any registry): one node of a command
// tree, either a literal or a single-word argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ArgumentBuilder<S> {
    private final String name;
    private final boolean literal;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    public ArgumentBuilder(String name, boolean literal) {
        this.name = name;
        this.literal = literal;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /**
     * Any token matches an argument node here; in Brigadier the argument's type must parse it, and
     * this stub has no such parsing.
     */
    public boolean accepts(String token) {
        return !literal || name.equals(token);
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return literal;
    }

    public List<ArgumentBuilder<S>> getChildren() {
        return children;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }
}
