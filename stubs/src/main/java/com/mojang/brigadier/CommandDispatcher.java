// Stand-in for Brigadier's CommandDispatcher: keeps the registered command trees and runs a typed line
// against them word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(ArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S>> children = roots;
        ArgumentBuilder<S> node = null;
        // Each argument takes exactly one space-separated word here, unlike Brigadier, whose
        // argument types read from a StringReader and can span spaces.
        for (String word : input.trim().split(" +")) {
            node = match(children, word, source, context);
            children = node.children();
        }
        if (node.command() == null) {
            String expected = children.stream().filter(child -> child.requirement().test(source))
                    .map(ArgumentBuilder::usage).collect(Collectors.joining(" or "));
            throw new CommandSyntaxException("Incomplete command, expected " + expected);
        }
        return node.command().run(context);
    }

    // A literal that the word names wins over an argument; nodes the source may not use are skipped.
    private ArgumentBuilder<S> match(List<ArgumentBuilder<S>> children, String word, S source, CommandContext<S> context)
            throws CommandSyntaxException {
        ArgumentBuilder<S> argument = null;
        for (ArgumentBuilder<S> child : children) {
            if (!child.requirement().test(source)) {
                continue;
            }
            if (child.type() == null && child.name().equals(word)) {
                return child;
            }
            // Only the first usable argument child is tried, unlike Brigadier, which tries each.
            if (child.type() != null && argument == null) {
                argument = child;
            }
        }
        if (argument == null) {
            throw new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
        }
        try {
            context.put(argument.name(), argument.type().parse(word));
        } catch (CommandSyntaxException exception) {
            throw new CommandSyntaxException("Invalid " + argument.usage() + ": " + exception.getMessage());
        }
        return argument;
    }
}
