// Stand-in for Minecraft's Item: a kind of item, known by its id.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public final class Item implements ItemLike {
    private final String id;

    Item(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    @Override
    public Item asItem() {
        return this;
    }
}
