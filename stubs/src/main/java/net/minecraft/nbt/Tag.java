// Stand-in for Minecraft's NBT tags: compounds, strings and ints, each printing itself as SNBT text that
// TagParser reads back.
package net.minecraft.nbt;

import java.util.Map;
import java.util.stream.Collectors;

public interface Tag {
    record CompoundTag(Map<String, Tag> entries) implements Tag {
        @Override
        public String toString() {
            return entries.entrySet().stream()
                    .map(entry -> (entry.getKey().matches(TagParser.PLAIN_KEY) ? entry.getKey() : quote(entry.getKey())) + ":" + entry.getValue())
                    .collect(Collectors.joining(",", "{", "}"));
        }
    }

    record StringTag(String value) implements Tag {
        @Override
        public String toString() {
            return quote(value);
        }
    }

    record IntTag(int value) implements Tag {
        @Override
        public String toString() {
            return Integer.toString(value);
        }
    }

    private static String quote(String text) {
        // Text is always put in double quotes, while Minecraft switches to single quotes for text
        // that holds a double quote.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
