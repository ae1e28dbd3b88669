// Stand-in for Minecraft's ServerLevel: a player's world, through which the mod reaches the server.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;

public record ServerLevel(MinecraftServer getServer) {
}
