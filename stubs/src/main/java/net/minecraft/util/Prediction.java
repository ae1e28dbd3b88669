// Stand-in for the Minecraft flag that says an inventory change is the server's alone, not predicted by the client.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY
}
