// Stand-in for Minecraft's MenuType: the chest screen of six rows that the mod opens.
package net.minecraft.world.inventory;

public record MenuType(int rows) {
    public static final MenuType GENERIC_9x6 = new MenuType(6);
}
