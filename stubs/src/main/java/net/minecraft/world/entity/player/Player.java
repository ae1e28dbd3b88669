// Stand-in for Minecraft's Player: the stand-in's only kind of player is ServerPlayer.
package net.minecraft.world.entity.player;

public abstract class Player {
}
