// Stand-in for the kind of click a player makes in a screen; the stand-in server only makes plain clicks.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP
}
