// Stand-in for Minecraft's Commands: the server's command dispatcher. It holds the host's own commands
// (/give, /op, /tick step, /stop), then lets mods add theirs through CommandRegistrationCallback.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class Commands {
    /**
     * Here any operator, and the console, passes every command, while Minecraft checks permission
     * levels instead, for example 2 for /give and 4 for /stop.
     */
    private static final Predicate<CommandSourceStack> OPERATOR = source -> source.getPlayer() == null
            || source.getServer().getPlayerList().isOp(new NameAndId(source.getPlayer().getGameProfile()));
    private static final ArgumentType<Item> ITEM = word -> Items.byId(word)
            .orElseThrow(() -> new CommandSyntaxException("Unknown item '" + word + "'"));
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(MinecraftServer server) {
        dispatcher.register(literal("give").requires(OPERATOR)
                .then(argument("player", EntityArgument.player())
                        .then(argument("item", ITEM)
                                .executes(context -> give(context.getSource(), EntityArgument.getPlayer(context, "player"), context.getArgument("item", Item.class), 1))
                                .then(argument("count", IntegerArgumentType.integer(1))
                                        .executes(context -> give(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                                context.getArgument("item", Item.class), IntegerArgumentType.getInteger(context, "count")))))));
        dispatcher.register(literal("op").requires(OPERATOR)
                .then(argument("player", EntityArgument.player()).executes(context -> {
                    ServerPlayer player = EntityArgument.getPlayer(context, "player");
                    // The player is opped even when already an operator, where Minecraft reports
                    // that nothing changed.
                    server.getPlayerList().op(new NameAndId(player.getGameProfile()));
                    context.getSource().sendSuccess(() -> Component.literal("Made " + player.getGameProfile().name() + " a server operator"), true);
                    return 1;
                })));
        dispatcher.register(literal("tick").requires(OPERATOR)
                .then(literal("step").then(argument("ticks", IntegerArgumentType.integer(1)).executes(context -> {
                    int ticks = IntegerArgumentType.getInteger(context, "ticks");
                    // The ticks run at once, inside the command; Minecraft's /tick step needs the
                    // game frozen first and spreads the steps over later ticks.
                    for (int tick = 0; tick < ticks; tick++) {
                        server.tick();
                    }
                    context.getSource().sendSuccess(() -> Component.literal("Stepped " + ticks + " ticks"), true);
                    return 1;
                }))));
        dispatcher.register(literal("stop").requires(OPERATOR).executes(context -> {
            server.halt();
            return 1;
        }));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, server.registryAccess(), CommandSelection.DEDICATED);
    }

    public static ArgumentBuilder<CommandSourceStack> literal(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    public static ArgumentBuilder<CommandSourceStack> argument(String name, ArgumentType<?> type) {
        return new ArgumentBuilder<>(name, type);
    }

    /** Runs LINE as SOURCE; whatever stops the command reaches the source as a failure. */
    public void performPrefixedCommand(CommandSourceStack source, String line) {
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException | RuntimeException exception) {
            source.sendFailure(Component.literal(String.valueOf(exception.getMessage())));
        }
    }

    /** Into the main hand when it is empty, else into the inventory. */
    private static int give(CommandSourceStack source, ServerPlayer player, Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        Inventory inventory = player.getInventory();
        if (inventory.getItem(Inventory.SELECTED_SLOT).isEmpty()) {
            inventory.setItem(Inventory.SELECTED_SLOT, stack);
        } else if (!inventory.add(stack)) {
            source.sendFailure(Component.literal(player.getGameProfile().name() + "'s inventory is full"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Gave " + count + " " + item.id() + " to " + player.getGameProfile().name()), true);
        return 1;
    }

    public enum CommandSelection {
        DEDICATED
    }
}
