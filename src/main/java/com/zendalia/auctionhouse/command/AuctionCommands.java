/*
 * Registers the auction house and economy chat commands with Brigadier and turns each command into
 * a call on the shared auction, economy, GUI or config services reached through
 * EchoesAuctionHouseMod. Most handlers start an asynchronous service call, return 1 right away,
 * and report the outcome later from a future callback. Each callback hands its chat message to the
 * server's task queue through execute, so the message is sent there rather than on whatever thread
 * completed the future. Operator-only branches are gated by isOperator, and the player helper
 * turns a non-player source into an IllegalStateException.
 */
package com.zendalia.auctionhouse.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.zendalia.auctionhouse.EchoesAuctionHouseMod;
import com.zendalia.auctionhouse.auction.AuctionResult;
import com.zendalia.auctionhouse.economy.BalanceEntry;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static members and is never instantiated; register must be called once during mod
 * setup so the callback is in place when the server builds its command tree.
 */
public final class AuctionCommands {

    private AuctionCommands() {
    }

    /**
     * Adds a single listener to Fabric's command registration event; the four command trees are
     * built each time that event fires, not when this method is called.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The /ah tree enforces argument ranges at parse time: page at least 1, buyout and
            // minBid at least 0, hours, listingId and amounts at least 1. Calling sell with fewer
            // arguments fills the missing minBid with 0 and the missing hours with the default
            // listing length, so "/ah sell 500" lists with buyout 500, minBid 0 and the default
            // hours.
            dispatcher.register(literal("ah")
                    .executes(AuctionCommands::open)
                    .then(literal("page")
                            .then(argument("page", IntegerArgumentType.integer(1))
                                    .executes(AuctionCommands::openPage)))
                    .then(literal("sell")
                            .then(argument("buyout", LongArgumentType.longArg(0L))
                                    .executes(context -> sell(context, 0L, EchoesAuctionHouseMod.DEFAULT_LISTING_HOURS))
                                    .then(argument("minBid", LongArgumentType.longArg(0L))
                                            .executes(context -> sell(
                                                    context,
                                                    LongArgumentType.getLong(context, "minBid"),
                                                    EchoesAuctionHouseMod.DEFAULT_LISTING_HOURS
                                            ))
                                            .then(argument("hours", LongArgumentType.longArg(1L))
                                                    .executes(context -> sell(
                                                            context,
                                                            LongArgumentType.getLong(context, "minBid"),
                                                            LongArgumentType.getLong(context, "hours")
                                                    ))))))
                    .then(literal("bid")
                            .then(argument("listingId", LongArgumentType.longArg(1L))
                                    .then(argument("amount", LongArgumentType.longArg(1L))
                                            .executes(AuctionCommands::bid))))
                    .then(literal("buy")
                            .then(argument("listingId", LongArgumentType.longArg(1L))
                                    .executes(AuctionCommands::buy)))
                    .then(literal("claim")
                            .executes(AuctionCommands::claim))
                    .then(literal("cancel")
                            .then(argument("listingId", LongArgumentType.longArg(1L))
                                    .executes(AuctionCommands::cancel)))
                    .then(literal("balance")
                            .executes(AuctionCommands::balance))
                    .then(literal("admin")
                            .requires(AuctionCommands::isOperator)
                            .then(literal("expire")
                                    .executes(AuctionCommands::expire))
                            .then(literal("reload")
                                    .executes(AuctionCommands::reload))
                            .then(literal("balance")
                                    .then(literal("add")
                                            .then(argument("player", EntityArgument.player())
                                                    .then(argument("amount", LongArgumentType.longArg(1L))
                                                            .executes(AuctionCommands::addBalance)))))));
            // /money and its bare form reuse the same handlers as /ah balance and /eco top, so all
            // of these print identical output.
            dispatcher.register(literal("money")
                    .executes(AuctionCommands::balance)
                    .then(literal("top")
                            .executes(AuctionCommands::topBalances)));
            // The amount must be at least 1, so a zero or negative payment never reaches the pay
            // handler.
            dispatcher.register(literal("pay")
                    .then(argument("player", EntityArgument.player())
                            .then(argument("amount", LongArgumentType.longArg(1L))
                                    .executes(AuctionCommands::pay))));
            // In the /eco tree only set, add and take carry the operator check. set accepts 0 so a
            // balance can be cleared, while add and take need at least 1.
            dispatcher.register(literal("eco")
                    .executes(AuctionCommands::balance)
                    .then(literal("top")
                            .executes(AuctionCommands::topBalances))
                    .then(literal("balance")
                            .then(argument("player", EntityArgument.player())
                                    .executes(AuctionCommands::otherBalance)))
                    .then(literal("set")
                            .requires(AuctionCommands::isOperator)
                            .then(argument("player", EntityArgument.player())
                                    .then(argument("amount", LongArgumentType.longArg(0L))
                                            .executes(AuctionCommands::setBalance))))
                    .then(literal("add")
                            .requires(AuctionCommands::isOperator)
                            .then(argument("player", EntityArgument.player())
                                    .then(argument("amount", LongArgumentType.longArg(1L))
                                            .executes(AuctionCommands::addBalance))))
                    .then(literal("take")
                            .requires(AuctionCommands::isOperator)
                            .then(argument("player", EntityArgument.player())
                                    .then(argument("amount", LongArgumentType.longArg(1L))
                                            .executes(AuctionCommands::takeBalance)))));
        });
    }

    /**
     * Opens the first auction page, which has index 0 on the GUI side.
     */
    private static int open(CommandContext<CommandSourceStack> context) {
        EchoesAuctionHouseMod.gui().openAuctions(player(context), 0);
        return 1;
    }

    private static int openPage(CommandContext<CommandSourceStack> context) {
        // Commands take page numbers starting at 1 and the GUI takes indexes starting at 0, so
        // "/ah page 3" opens index 2.
        EchoesAuctionHouseMod.gui().openAuctions(player(context), IntegerArgumentType.getInteger(context, "page") - 1);
        return 1;
    }

    /**
     * Lists whatever is in the player's main hand. The buyout is always read from the context
     * here, while minBid and hours arrive already resolved from the branch that matched.
     */
    private static int sell(CommandContext<CommandSourceStack> context, long minBid, long hours) {
        ServerPlayer player = player(context);
        long buyout = LongArgumentType.getLong(context, "buyout");
        ItemStack held = player.getMainHandItem();
        // The listing service receives the held stack itself, and its AuctionResult message is
        // relayed to the seller once the future completes.
        EchoesAuctionHouseMod.auctions().listItem(player, held, buyout, minBid, hours)
                .thenAccept(result -> reply(player, result));
        // Returning 1 only means the request was handed off; whether the listing succeeded is
        // reported later through reply.
        return 1;
    }

    /**
     * Reads both arguments before starting the async call so the callback only needs the player
     * and the result.
     */
    private static int bid(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = player(context);
        long listingId = LongArgumentType.getLong(context, "listingId");
        long amount = LongArgumentType.getLong(context, "amount");
        EchoesAuctionHouseMod.auctions().bid(player, listingId, amount)
                .thenAccept(result -> reply(player, result));
        return 1;
    }

    /**
     * Buys a listing outright by its id; the result message comes back the same way as for sell
     * and bid.
     */
    private static int buy(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = player(context);
        EchoesAuctionHouseMod.auctions().buyout(player, LongArgumentType.getLong(context, "listingId"))
                .thenAccept(result -> reply(player, result));
        return 1;
    }

    /**
     * Opens the first page of the claims GUI instead of claiming anything directly.
     */
    private static int claim(CommandContext<CommandSourceStack> context) {
        EchoesAuctionHouseMod.gui().openClaims(player(context), 0);
        return 1;
    }

    /**
     * Cancelling is decided by the auction service, which returns the message to show; this
     * handler does no ownership check of its own.
     */
    private static int cancel(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = player(context);
        EchoesAuctionHouseMod.auctions().cancel(player, LongArgumentType.getLong(context, "listingId"))
                .thenAccept(result -> reply(player, result));
        return 1;
    }

    /**
     * Shared by /ah balance, /money and /eco. It looks up the caller by UUID and also passes the
     * profile name along with it.
     */
    private static int balance(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = player(context);
        // The balance is formatted by the config's money formatter when the message is built,
        // after the lookup has completed.
        EchoesAuctionHouseMod.economy().balance(player.getUUID(), player.getGameProfile().name())
                .thenAccept(balance -> player.level().getServer().execute(() -> player.sendSystemMessage(
                        Component.literal("Balance: " + EchoesAuctionHouseMod.config().formatMoney(balance))
                )));
        return 1;
    }

    /**
     * Reports another player's balance back to the command source instead of to the target player.
     */
    private static int otherBalance(CommandContext<CommandSourceStack> context) {
        // The try covers resolving the player argument, so a selector that matches no online
        // player becomes a failure message and a return value of 0 instead of an exception.
        try {
            var target = EntityArgument.getPlayer(context, "player");
            EchoesAuctionHouseMod.economy().balance(target.getUUID(), target.getGameProfile().name())
                    .thenAccept(balance -> context.getSource().getServer().execute(() -> context.getSource().sendSuccess(
                            () -> Component.literal(target.getGameProfile().name() + " has "
                                    + EchoesAuctionHouseMod.config().formatMoney(balance) + "."),
                            false
                    )));
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * Starts an expiration pass on the auction service without waiting for any result from it.
     */
    private static int expire(CommandContext<CommandSourceStack> context) {
        EchoesAuctionHouseMod.auctions().expireAuctions(context.getSource().getServer());
        // The reply says "queued" because it is sent right after the call returns, not when the
        // pass finishes.
        context.getSource().sendSuccess(() -> Component.literal("Auction expiration pass queued."), false);
        return 1;
    }

    /**
     * Backs both /ah admin balance add and /eco add, which share the player and amount argument
     * names this method reads.
     */
    private static int addBalance(CommandContext<CommandSourceStack> context) {
        try {
            var target = EntityArgument.getPlayer(context, "player");
            long amount = LongArgumentType.getLong(context, "amount");
            // thenRun ignores the deposit's result value, so the confirmation only runs once the
            // deposit future completes normally. Passing true also broadcasts the feedback to
            // other operators.
            EchoesAuctionHouseMod.economy().deposit(target.getUUID(), target.getGameProfile().name(), amount)
                    .thenRun(() -> context.getSource().getServer().execute(() -> context.getSource().sendSuccess(
                            () -> Component.literal("Added "
                                    + EchoesAuctionHouseMod.config().formatMoney(amount)
                                    + " to " + target.getGameProfile().name() + "."),
                            true
                    )));
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * Sets the balance to the exact amount given, which may be 0 according to the /eco set
     * argument range.
     */
    private static int setBalance(CommandContext<CommandSourceStack> context) {
        try {
            var target = EntityArgument.getPlayer(context, "player");
            long amount = LongArgumentType.getLong(context, "amount");
            EchoesAuctionHouseMod.economy().setBalance(target.getUUID(), target.getGameProfile().name(), amount)
                    .thenRun(() -> context.getSource().getServer().execute(() -> context.getSource().sendSuccess(
                            () -> Component.literal("Set " + target.getGameProfile().name() + "'s balance to "
                                    + EchoesAuctionHouseMod.config().formatMoney(amount) + "."),
                            true
                    )));
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * Unlike add and set, a withdraw can be refused, so the callback branches on the Boolean it
     * completes with.
     */
    private static int takeBalance(CommandContext<CommandSourceStack> context) {
        try {
            var target = EntityArgument.getPlayer(context, "player");
            long amount = LongArgumentType.getLong(context, "amount");
            // A false result means the target's balance could not cover the amount; the operator
            // then sees a failure message and nothing is broadcast.
            EchoesAuctionHouseMod.economy().withdraw(target.getUUID(), target.getGameProfile().name(), amount)
                    .thenAccept(withdrawn -> context.getSource().getServer().execute(() -> {
                        if (withdrawn) {
                            context.getSource().sendSuccess(
                                    () -> Component.literal("Took "
                                            + EchoesAuctionHouseMod.config().formatMoney(amount)
                                            + " from " + target.getGameProfile().name() + "."),
                                    true
                            );
                        } else {
                            context.getSource().sendFailure(Component.literal(
                                    target.getGameProfile().name() + " does not have enough money."
                            ));
                        }
                    }));
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * Moves money from the calling player to another online player after three checks: the config
     * switch, a player sender, and a target that is not the sender.
     */
    private static int pay(CommandContext<CommandSourceStack> context) {
        // The config switch is checked before any argument is resolved, so a disabled /pay fails
        // the same way for every source.
        if (!EchoesAuctionHouseMod.config().payCommandEnabled()) {
            context.getSource().sendFailure(Component.literal("Player payments are disabled."));
            return 0;
        }
        try {
            ServerPlayer sender = player(context);
            ServerPlayer target = EntityArgument.getPlayer(context, "player");
            long amount = LongArgumentType.getLong(context, "amount");
            // Comparing UUIDs instead of player objects catches a selector that resolves back to
            // the sender.
            if (sender.getUUID().equals(target.getUUID())) {
                sender.sendSystemMessage(Component.literal("You cannot pay yourself."));
                return 0;
            }
            // transfer completes with whether the money moved. In the callback, true tells both
            // players and false tells only the sender that funds were short.
            EchoesAuctionHouseMod.economy().transfer(
                            sender.getUUID(),
                            sender.getGameProfile().name(),
                            target.getUUID(),
                            target.getGameProfile().name(),
                            amount
                    )
                    .thenAccept(transferred -> sender.level().getServer().execute(() -> {
                        if (transferred) {
                            // The amount is formatted once and used in both messages, so the
                            // sender and receiver see the same text.
                            String formatted = EchoesAuctionHouseMod.config().formatMoney(amount);
                            sender.sendSystemMessage(Component.literal("Paid " + formatted + " to "
                                    + target.getGameProfile().name() + "."));
                            target.sendSystemMessage(Component.literal("Received " + formatted + " from "
                                    + sender.getGameProfile().name() + "."));
                        } else {
                            sender.sendSystemMessage(Component.literal("You do not have enough money."));
                        }
                    }));
            // Returns 1 even when the transfer later fails for lack of money, because that result
            // is only known asynchronously.
            return 1;
        } catch (Exception e) {
            // This also catches the IllegalStateException from player, so a console sender gets
            // "This command must be run by a player." as a failure message.
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * Asks the economy service for at most 10 entries and prints them in the order it returns
     * them.
     */
    private static int topBalances(CommandContext<CommandSourceStack> context) {
        EchoesAuctionHouseMod.economy().topBalances(10)
                .thenAccept(entries -> context.getSource().getServer().execute(() -> {
                    // The header is always sent first, even when the list turns out to be empty.
                    context.getSource().sendSuccess(() -> Component.literal("Top balances:"), false);
                    int rank = 1;
                    for (BalanceEntry entry : entries) {
                        // rank keeps changing inside the loop, so each message lambda needs its
                        // own final copy. With three entries, the lines are numbered 1, 2 and 3.
                        int currentRank = rank++;
                        context.getSource().sendSuccess(() -> Component.literal(currentRank + ". "
                                + entry.playerName() + " - "
                                + EchoesAuctionHouseMod.config().formatMoney(entry.balance())), false);
                    }
                    // An empty result prints the header followed by this line, and no ranked
                    // lines.
                    if (entries.isEmpty()) {
                        context.getSource().sendSuccess(() -> Component.literal("No balances yet."), false);
                    }
                }));
        return 1;
    }

    /**
     * The reload call runs to completion before the confirmation is sent, and the confirmation is
     * also broadcast to operators.
     */
    private static int reload(CommandContext<CommandSourceStack> context) {
        EchoesAuctionHouseMod.reloadConfig(context.getSource().getServer());
        context.getSource().sendSuccess(() -> Component.literal("Auction house config reloaded."), true);
        return 1;
    }

    /**
     * Wraps the checked exception from getPlayerOrException in an unchecked one, so handlers and
     * lambdas can call this without declaring it. Handlers without a try let it propagate to the
     * dispatcher.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> context) {
        try {
            return context.getSource().getPlayerOrException();
        } catch (Exception e) {
            throw new IllegalStateException("This command must be run by a player.", e);
        }
    }

    /**
     * Schedules the result message on the server's task queue, so futures completed on another
     * thread never send chat directly.
     */
    private static void reply(ServerPlayer player, AuctionResult result) {
        player.level().getServer().execute(() -> player.sendSystemMessage(Component.literal(result.message())));
    }

    // Non-player sources (console, command blocks) are always allowed.
    private static boolean isOperator(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // For a player source, the player's game profile is checked against the server's operator
        // list, wrapped in a NameAndId.
        return player == null || source.getServer().getPlayerList().isOp(new NameAndId(player.getGameProfile()));
    }
}
