// Stand-in for Minecraft's Items registry: the items the mod names, a few ordinary ones to sell, and the
// lookup by id that the item codec and /give use.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class Items {
    private static final Map<String, Item> BY_ID = new HashMap<>();
    public static final Item AIR = register("air");
    public static final Item ARROW = register("arrow");
    public static final Item EMERALD = register("emerald");
    public static final Item NETHER_STAR = register("nether_star");
    public static final Item CHEST = register("chest");
    public static final Item DIAMOND = register("diamond");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item OAK_LOG = register("oak_log");
    public static final Item DIAMOND_SWORD = register("diamond_sword");

    private Items() {
    }

    private static Item register(String name) {
        Item item = new Item("minecraft:" + name);
        BY_ID.put(item.id(), item);
        return item;
    }

    /** Takes "diamond" or "minecraft:diamond". */
    public static Optional<Item> byId(String id) {
        return Optional.ofNullable(BY_ID.get(id.contains(":") ? id : "minecraft:" + id));
    }
}
