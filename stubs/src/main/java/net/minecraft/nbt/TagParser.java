// Stand-in for Minecraft's TagParser: reads SNBT text (compounds, quoted strings, ints) into the form
// a DynamicOps builds.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TagParser<T> {
    static final String PLAIN_KEY = "[A-Za-z0-9._+-]+";
    private final DynamicOps<T> ops;
    private String text;
    private int position;

    private TagParser(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public static <T> TagParser<T> create(DynamicOps<T> ops) {
        return new TagParser<>(ops);
    }

    /** Throws IllegalArgumentException for malformed text or text left after the tag. */
    public T parseFully(String text) {
        // Minecraft's parser throws CommandSyntaxException for bad text instead.
        this.text = text;
        this.position = 0;
        T value = readValue();
        skipSpaces();
        if (position != text.length()) {
            throw error("Trailing text");
        }
        return value;
    }

    private T readValue() {
        skipSpaces();
        // Lists and arrays in brackets are not read here, unlike Minecraft.
        if (peek() == '{') {
            return readCompound();
        }
        if (peek() == '"' || peek() == '\'') {
            return ops.createString(readQuoted());
        }
        // A bare word must be an int here, while Minecraft also reads suffixed numbers such as 1b
        // or 2.5f, true and false, and unquoted words as strings.
        String word = readPlain();
        try {
            return ops.createInt(Integer.parseInt(word));
        } catch (NumberFormatException exception) {
            throw error("Expected a value");
        }
    }

    private T readCompound() {
        Map<String, T> entries = new LinkedHashMap<>();
        position++;
        skipSpaces();
        while (peek() != '}') {
            if (!entries.isEmpty()) {
                expect(',');
                skipSpaces();
            }
            String key = peek() == '"' || peek() == '\'' ? readQuoted() : readPlain();
            skipSpaces();
            expect(':');
            entries.put(key, readValue());
            skipSpaces();
        }
        position++;
        return ops.createMap(entries);
    }

    private String readQuoted() {
        char quote = text.charAt(position++);
        StringBuilder builder = new StringBuilder();
        while (peek() != quote) {
            char next = text.charAt(position++);
            builder.append(next == '\\' ? text.charAt(position++) : next);
        }
        position++;
        return builder.toString();
    }

    private String readPlain() {
        int start = position;
        while (position < text.length() && String.valueOf(text.charAt(position)).matches(PLAIN_KEY)) {
            position++;
        }
        if (start == position) {
            throw error("Expected a key or value");
        }
        return text.substring(start, position);
    }

    private void expect(char wanted) {
        if (peek() != wanted) {
            throw error("Expected '" + wanted + "'");
        }
        position++;
    }

    private char peek() {
        if (position >= text.length()) {
            throw error("Unexpected end");
        }
        return text.charAt(position);
    }

    private void skipSpaces() {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + position + " of " + text);
    }
}
