// Stand-in for DataFixerUpper's DynamicOps: builds and reads one data format (here only NBT), for the
// strings, numbers and keyed maps that the item codec uses.
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    T createMap(Map<String, T> entries);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<T> get(T map, String key);
}
