/*
 * Hooks the auction house into the server lifecycle. On server start it loads the config, opens
 * and initializes the database, and then builds the economy, the optional guild integration, the
 * auction manager and the GUI in that order. Once those exist it expires any overdue auctions. A
 * tick handler runs expiry about once a minute and, when enabled, pays online players a playtime
 * reward; server stop closes the database. The static accessors hand the shared services to other
 * code, so they hold built services only after start has run.
 */
package com.zendalia.auctionhouse;

import com.zendalia.auctionhouse.auction.AuctionManager;
import com.zendalia.auctionhouse.command.AuctionCommands;
import com.zendalia.auctionhouse.config.AuctionHouseConfig;
import com.zendalia.auctionhouse.db.AuctionDatabase;
import com.zendalia.auctionhouse.economy.EconomyService;
import com.zendalia.auctionhouse.economy.EconomyServices;
import com.zendalia.auctionhouse.gui.AuctionGui;
import com.zendalia.auctionhouse.integration.GuildhallIntegration;
import com.zendalia.auctionhouse.integration.GuildhallProvider;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EchoesAuctionHouseMod implements ModInitializer {
    public static final String MOD_ID = "echoesauctionhouse";
    /**
     * Base cap on a seller's active listings; AuctionManager.listingLimit adds a config-driven
     * guild bonus on top of it.
     */
    public static final int MAX_ACTIVE_LISTINGS_PER_PLAYER = 10;
    /**
     * Used both as the row count and as the offset multiplier when paging listings and claims.
     */
    public static final int PAGE_SIZE = 45;
    public static final long DEFAULT_LISTING_HOURS = 72;
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    private static AuctionDatabase database;
    private static AuctionManager auctionManager;
    private static AuctionGui auctionGui;
    private static EconomyService economyService;
    /**
     * Starts as EMPTY rather than null, so guildhall() has a provider even before start runs.
     */
    private static GuildhallProvider guildhallProvider = GuildhallProvider.EMPTY;
    private static AuctionHouseConfig config;
    /**
     * Counts ticks toward the next expiry pass and resets to zero each time expiry runs.
     */
    private static int tickCounter;
    /**
     * Counts ticks toward the next playtime reward; reloadConfig also resets it.
     */
    private static int economyRewardTickCounter;

    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTING.register(this::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (database != null) {
                database.close();
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // 20 ticks per second times 60 seconds is 1200 ticks, so at the normal tick rate
            // expiry runs about once a minute.
            if (++tickCounter >= 20 * 60) {
                tickCounter = 0;
                auctionManager.expireAuctions(server);
            }
            // Skips rewards until start has loaded a config.
            if (config != null && config.playtimeRewardsEnabled()) {
                // Recomputed every tick, so a reloaded interval applies at once; for example, 30
                // minutes gives 30 * 60 * 20 = 36000 ticks between payouts.
                int rewardIntervalTicks = config.playtimeRewardMinutes() * 60 * 20;
                if (++economyRewardTickCounter >= rewardIntervalTicks) {
                    economyRewardTickCounter = 0;
                    rewardOnlinePlayers(server);
                }
            }
        });
        AuctionCommands.register();
    }

    private void start(MinecraftServer server) {
        Path dataDirectory = server.getWorldPath(LevelResource.ROOT).resolve(MOD_ID);
        config = AuctionHouseConfig.load(dataDirectory);
        database = new AuctionDatabase(dataDirectory);
        // join blocks the starting thread until initialization finishes, so the services built
        // next never work against an uninitialized database.
        database.initialize().join();
        economyService = EconomyServices.create(database);
        // Discovery is attempted only when the config enables guild integration.
        guildhallProvider = config.guildhallIntegrationEnabled() ? GuildhallIntegration.discover() : GuildhallProvider.EMPTY;
        auctionManager = new AuctionManager(database, economyService, guildhallProvider);
        auctionGui = new AuctionGui(auctionManager);
        // Catches up on listings whose expiry time passed while the server was down, instead of
        // waiting for the first minute of ticks.
        auctionManager.expireAuctions(server);
        LOGGER.info("{} ready.", config.auctionHouseName());
    }

    public static void reloadConfig(MinecraftServer server) {
        config = AuctionHouseConfig.load(server.getWorldPath(LevelResource.ROOT).resolve(MOD_ID));
        // Resetting the counter starts a fresh reward interval under the new settings.
        economyRewardTickCounter = 0;
        LOGGER.info("Reloaded auction house config. Display name: {}", config.auctionHouseName());
    }

    private static void rewardOnlinePlayers(MinecraftServer server) {
        long amount = config.playtimeRewardAmount();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // The deposit completes asynchronously, so the chat message is sent back on the server
            // thread; thenRun skips the message if the deposit fails.
            economyService.deposit(player.getUUID(), player.getGameProfile().name(), amount)
                    .thenRun(() -> server.execute(() ->
                            player.sendSystemMessage(Component.literal("You earned " + config.formatMoney(amount) + " for playing."))));
        }
    }

    public static AuctionManager auctions() { return auctionManager; }
    public static AuctionGui gui() { return auctionGui; }
    public static EconomyService economy() { return economyService; }
    public static GuildhallProvider guildhall() { return guildhallProvider; }
    public static AuctionHouseConfig config() { return config; }
}
