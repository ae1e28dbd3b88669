package com.zendalia.auctionhouse;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.function.Executable;

/**
 * One stand-in server for the whole run, started as Main starts it (the mod comes in through its
 * fabric.mod.json), in a temporary world; each test joins players of its own.
 */
final class TestServer {
    /**
     * The counter runs across the whole run, so no two joins share a name.
     */
    private static final AtomicInteger PLAYERS = new AtomicInteger();
    private static Path world;
    private static MinecraftServer server;

    private TestServer() {
    }

    /**
     * Synchronized, so only one server is ever started and later calls reuse it.
     */
    static synchronized MinecraftServer server() {
        if (server == null) {
            try {
                world = Files.createTempDirectory("auction-world");
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
            server = Main.start(world);
        }
        return server;
    }

    static Path dataDirectory() {
        server();
        // The mod keeps its files in a folder named after its id inside the world.
        return world.resolve(EchoesAuctionHouseMod.MOD_ID);
    }

    static ServerPlayer join(String name) {
        // The first call with "Seller" gives "Seller1", the next "Seller2".
        String unique = name + PLAYERS.incrementAndGet();
        Main.handle(server(), "join " + unique).join();
        return server.getPlayerList().getPlayerByName(unique);
    }

    /** Runs a console line and waits until the server thread has run it. */
    static void console(String line) {
        Main.handle(server(), line).join();
    }

    /** Runs a console line and returns what the console received for it, once the first reply is in. */
    static List<String> consoleAfter(String line) {
        // The mark is taken before the line runs, so only replies to this line are returned.
        int mark = server().consoleMessages.size();
        console(line);
        until(() -> server.consoleMessages.size() > mark);
        // An empty task queued now runs after the one that replied, so its messages are all in.
        server.submit(() -> { }).join();
        return server.consoleMessages.subList(mark, server.consoleMessages.size());
    }

    /** Runs the player's line and returns what they received for it, once the first reply is in. */
    static String ask(ServerPlayer player, String line) {
        int mark = player.messages.size();
        Main.handle(server(), name(player) + " " + line).join();
        until(() -> player.messages.size() > mark);
        // A task queued now runs after the one that replied, so a screen is complete.
        server.submit(() -> { }).join();
        return String.join("\n", player.messages.subList(mark, player.messages.size()));
    }

    static String name(ServerPlayer player) {
        return player.getGameProfile().name();
    }

    static long balance(ServerPlayer player) {
        return EchoesAuctionHouseMod.economy().balance(player.getUUID(), name(player)).join();
    }

    static long sell(ServerPlayer seller, String arguments) {
        console("/give " + name(seller) + " diamond 1");
        String reply = ask(seller, "/ah sell " + arguments);
        assertTrue(reply.startsWith("Listed item as auction #"), reply);
        // Every non-digit is stripped, so "Listed item as auction #17." gives 17. The id must be
        // the only number in the reply.
        return Long.parseLong(reply.replaceAll("\\D", ""));
    }

    static void until(BooleanSupplier condition) {
        // Waits up to ten seconds, checking every 10 ms, and then fails the test.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /**
     * This writes to the database file directly, and an expiry time of 0 makes the listing due at
     * the next expiry pass.
     */
    static void makeDue(long listingId) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataDirectory().resolve("auctionhouse.sqlite"));
             PreparedStatement statement = connection.prepareStatement("UPDATE listings SET expires_at = ? WHERE id = ?")) {
            statement.setLong(1, 0L);
            statement.setLong(2, listingId);
            statement.executeUpdate();
        }
    }

    /** Writes one key of config.json; reload or restart to apply it. */
    static void setConfig(String key, Object value) throws Exception {
        Path file = dataDirectory().resolve("config.json");
        JsonObject config = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // Gson keeps the value's JSON type, so false stays a boolean and a name stays a string.
        config.add(key, new Gson().toJsonTree(value));
        Files.writeString(file, config.toString());
    }

    /** Stops the server as the host does, runs what is to happen meanwhile, then starts a new one on the same world. */
    static void restart(Executable whileStopped) throws Throwable {
        server().stop();
        whileStopped.execute();
        // The new server uses the same world, so config.json and the database carry over.
        server = Main.start(world);
    }
}
