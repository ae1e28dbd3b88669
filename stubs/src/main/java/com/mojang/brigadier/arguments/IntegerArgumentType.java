// Stand-in for Brigadier's IntegerArgumentType: a whole number with a minimum, within int range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record IntegerArgumentType(int minimum) implements ArgumentType<Integer> {
    public static IntegerArgumentType integer(int minimum) {
        return new IntegerArgumentType(minimum);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(String word) throws CommandSyntaxException {
        // Range errors use this stub's wording, not Brigadier's.
        return (int) LongArgumentType.read(word, minimum, Integer.MAX_VALUE);
    }
}
