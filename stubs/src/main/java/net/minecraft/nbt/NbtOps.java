// Stand-in for Minecraft's NbtOps: DynamicOps over the stand-in's NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createString(String value) {
        return new Tag.StringTag(value);
    }

    @Override
    public Tag createInt(int value) {
        return new Tag.IntTag(value);
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        return new Tag.CompoundTag(new LinkedHashMap<>(entries));
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof Tag.StringTag string ? DataResult.success(string.value()) : DataResult.error("Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        // Only int tags give a number here, while Minecraft's NbtOps accepts every numeric tag,
        // such as byte, long or double.
        return input instanceof Tag.IntTag number ? DataResult.success(number.value()) : DataResult.error("Not a number: " + input);
    }

    @Override
    public DataResult<Tag> get(Tag map, String key) {
        Tag value = map instanceof Tag.CompoundTag compound ? compound.entries().get(key) : null;
        return value != null ? DataResult.success(value) : DataResult.error("No key " + key + " in " + map);
    }
}
