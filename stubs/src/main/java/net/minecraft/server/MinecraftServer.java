// Stand-in for Minecraft's dedicated server: a world folder, the players, the commands and one server
// thread that runs commands, clicks, ticks and whatever work is handed to execute(), in order. Ticks run
// only when asked for (/tick step), so a scripted session gives the same output each run.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    public final List<String> consoleMessages = new CopyOnWriteArrayList<>();
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final AtomicInteger queued = new AtomicInteger();
    private final Path worldDirectory;
    private final PlayerList playerList = new PlayerList();
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {
    };
    private final Commands commands;
    private volatile long lastRun = System.nanoTime();
    private volatile boolean running = true;

    /** Builds the commands, then fires SERVER_STARTING on the server thread and waits for it. */
    public MinecraftServer(Path worldDirectory) {
        this.worldDirectory = worldDirectory.toAbsolutePath();
        this.commands = new Commands(this);
        submit(() -> ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this)).join();
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public HolderLookup.Provider registryAccess() {
        return registries;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null);
    }

    public void execute(Runnable task) {
        submit(task);
    }

    /** Queues the task onto the server thread; a task that throws is logged and the server goes on. */
    public CompletableFuture<Void> submit(Runnable task) {
        queued.incrementAndGet();
        return CompletableFuture.runAsync(() -> {
            try {
                task.run();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            } finally {
                lastRun = System.nanoTime();
                queued.decrementAndGet();
            }
        }, serverThread);
    }

    /** Waits until the server thread has had nothing to run for the given time. */
    public void awaitQuiet(long millis) throws InterruptedException {
        while (queued.get() > 0 || System.nanoTime() - lastRun < TimeUnit.MILLISECONDS.toNanos(millis)) {
            Thread.sleep(10);
        }
    }

    /** Connects NAME in offline mode: the UUID comes from the name, the inventory starts empty. */
    public ServerPlayer join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, new GameProfile(uuid, name));
        playerList.getPlayers().add(player);
        System.out.println("[server] " + name + " joined the game");
        return player;
    }

    /**
     * Fires only END_SERVER_TICK, and only when called. Minecraft's server ticks by itself about
     * twenty times a second and runs the world update in each tick.
     */
    public void tick() {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void sendConsoleMessage(String text) {
        consoleMessages.add(text);
        System.out.println("[console] " + text);
    }

    public boolean isRunning() {
        return running;
    }

    public void halt() {
        running = false;
    }

    /** Fires SERVER_STOPPING on the server thread, then ends that thread once its queued work has run. */
    public void stop() throws InterruptedException {
        running = false;
        submit(() -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this)).join();
        serverThread.shutdown();
        serverThread.awaitTermination(10, TimeUnit.SECONDS);
    }
}
