// Stand-in for Minecraft's player Inventory: 36 slots, slot 0 being the selected one in the main hand.
// As in the host, an added stack first tops up stacks of the same item, then takes empty slots; every
// item stacks to 64 here.
package net.minecraft.world.entity.player;

import net.minecraft.util.Prediction;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    /**
     * This is fixed at 0 here. In Minecraft the selected hotbar slot is whichever one the player
     * picks, from 0 to 8.
     */
    public static final int SELECTED_SLOT = 0;
    private static final int MAX_STACK_SIZE = 64;

    public Inventory() {
        super(36);
    }

    /** What finds no room stays in STACK, and then the answer is false even though the rest went in. */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack held = getItem(slot);
            int moved = Math.min(stack.getCount(), MAX_STACK_SIZE - held.getCount());
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack) && moved > 0) {
                held.setCount(held.getCount() + moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        for (int slot = 0; slot < getContainerSize() && !stack.isEmpty(); slot++) {
            if (getItem(slot).isEmpty()) {
                setItem(slot, stack.copy());
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }

    /** What finds no room would drop at the player's feet; the stand-in has no world, so it stays in STACK. */
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        add(stack);
    }
}
