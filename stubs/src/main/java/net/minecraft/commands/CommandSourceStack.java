// Stand-in for Minecraft's CommandSourceStack: who runs a command, a player or the console (player null),
// and where its replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public record CommandSourceStack(MinecraftServer getServer, ServerPlayer getPlayer) {
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (getPlayer == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return getPlayer;
    }

    /** The stand-in tells only the source; it does not echo broadcastToOps replies to other operators. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        deliver(message.get().getString());
    }

    public void sendFailure(Component message) {
        // Minecraft colours failures red; this stub adds a text prefix instead.
        deliver("failure: " + message.getString());
    }

    private void deliver(String text) {
        if (getPlayer != null) {
            getPlayer.sendSystemMessage(Component.literal(text));
        } else {
            getServer.sendConsoleMessage(text);
        }
    }
}
