// Stand-in for Brigadier's literal and argument builders in one class: a node of the command tree with
// its children, the command it runs and who may use it. A node without a type is a literal word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class ArgumentBuilder<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    public ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public String name() { return name; }
    public ArgumentType<?> type() { return type; }
    public List<ArgumentBuilder<S>> children() { return children; }
    public Command<S> command() { return command; }
    public Predicate<S> requirement() { return requirement; }

    public String usage() {
        return type == null ? name : "<" + name + ">";
    }
}
