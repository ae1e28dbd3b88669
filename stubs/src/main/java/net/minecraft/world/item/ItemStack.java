// Stand-in for Minecraft's ItemStack: an item, a count and its data components. CODEC writes the id,
// the count and a custom name, and reads them back through any DynamicOps.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    /**
     * Only the custom name is written and read back in this stub, so lore and every other
     * component are lost, unlike Minecraft's codec, which carries all changed components.
     */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            Map<String, T> fields = new LinkedHashMap<>();
            fields.put("id", ops.createString(stack.item.id()));
            fields.put("count", ops.createInt(stack.count));
            Component name = stack.get(DataComponents.CUSTOM_NAME);
            if (name != null) {
                fields.put("components", ops.createMap(Map.of(DataComponents.CUSTOM_NAME.id(), ops.createString(name.getString()))));
            }
            return DataResult.success(ops.createMap(fields));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            try {
                String id = ops.get(input, "id").flatMap(ops::getStringValue).getOrThrow();
                Item item = Items.byId(id).orElseThrow(() -> new IllegalStateException("Unknown item id " + id));
                ItemStack stack = new ItemStack(item, ops.get(input, "count").flatMap(ops::getNumberValue).getOrThrow().intValue());
                ops.get(input, "components").flatMap(components -> ops.get(components, DataComponents.CUSTOM_NAME.id()))
                        .flatMap(ops::getStringValue).result()
                        .ifPresent(name -> stack.set(DataComponents.CUSTOM_NAME, Component.literal(name)));
                return DataResult.success(stack);
            } catch (IllegalStateException exception) {
                return DataResult.error(exception.getMessage());
            }
        }
    };

    private final Item item;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    private int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first.isEmpty() && second.isEmpty()
                || isSameItemSameComponents(first, second) && first.count == second.count;
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.item == second.item && first.components.equals(second.components);
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    /**
     * Copying an empty stack makes a fresh stack here, unlike Minecraft, which returns EMPTY.
     */
    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }
}
