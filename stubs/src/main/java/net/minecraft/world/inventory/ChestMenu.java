// Stand-in for Minecraft's ChestMenu: a chest screen whose slots show the given container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public abstract class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    protected ChestMenu(MenuType type, int syncId, Inventory playerInventory, Container container, int rows) {
        // The other arguments are ignored. Minecraft throws if the container has fewer than rows ×
        // 9 slots.
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }
}
