// Stand-in for Brigadier's LongArgumentType: a whole number with a minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record LongArgumentType(long minimum) implements ArgumentType<Long> {
    public static LongArgumentType longArg(long minimum) {
        return new LongArgumentType(minimum);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(String word) throws CommandSyntaxException {
        return read(word, minimum, Long.MAX_VALUE);
    }

    static long read(String word, long minimum, long maximum) throws CommandSyntaxException {
        long value;
        try {
            value = Long.parseLong(word);
        } catch (NumberFormatException exception) {
            throw new CommandSyntaxException("'" + word + "' is not a whole number");
        }
        // Brigadier reports this as "Long must not be less than …"; this stub's text differs.
        if (value < minimum || value > maximum) {
            throw new CommandSyntaxException(value + " is not between " + minimum + " and " + maximum);
        }
        return value;
    }
}
