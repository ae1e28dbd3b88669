// Stand-in for Minecraft's AbstractContainerMenu: the screen a player has open, which takes their clicks.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** A click that no subclass takes would move items; the stand-in's screens move none. */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
    }

    public abstract ItemStack quickMoveStack(Player player, int slot);
}
