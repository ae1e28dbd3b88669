// Stand-in for Minecraft's player Inventory: 36 slots, slot 0 being the selected one in the main hand.
// Each added stack takes an empty slot of its own.
package net.minecraft.world.entity.player;

import net.minecraft.util.Prediction;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public static final int SELECTED_SLOT = 0;

    public Inventory() {
        super(36);
    }

    /** False, with nothing added, when no slot is empty. */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (getItem(slot).isEmpty()) {
                setItem(slot, stack);
                return true;
            }
        }
        return false;
    }

    /** A stack that finds no room would drop at the player's feet; the stand-in has no world to drop it in. */
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        add(stack);
    }
}
