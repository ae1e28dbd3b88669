/*
 * Runs each job of the mod end to end on the shared test server, from startup files through
 * trading, claims, expiry, money commands, reload, playtime pay, guild perks and shutdown. Each
 * test joins its own players. ask waits for the first reply and then for one more server task, so
 * a whole screen is read at once. Where work finishes after the reply, as with payments, claim
 * clicks, ticks and expiry, until polls for up to ten seconds. Tests that change config.json
 * reload or restart the server and undo the change in finally.
 */
package com.zendalia.auctionhouse;

import static com.zendalia.auctionhouse.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zendalia.guildhall.EchoesGuildhallMod;
import com.zendalia.guildhall.guild.Guild;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** One test a job of shared/JOBS.md, each through the commands, clicks and ticks that start it. */
class JobsTest {
    @Test
    void startWritesTheConfigAndOpensTheDatabase() {
        // The files sit in the world's folder named by the mod id, created when the server
        // started.
        assertTrue(Files.exists(dataDirectory().resolve("config.json")));
        assertTrue(Files.exists(dataDirectory().resolve("auctionhouse.sqlite")));
        assertNotNull(EchoesAuctionHouseMod.gui());
    }

    @Test
    void browseShowsTheNewestListingWithItsLore() {
        ServerPlayer seller = join("Seller");
        // "100 10 24" means a buyout of 100, a minimum bid of 10 and 24 hours, which shows as 23h
        // 59m once a moment has passed.
        long id = sell(seller, "100 10 24");
        String screen = ask(join("Browser"), "/ah");
        // The newest listing is in slot 0; Current Bid 0 with Next Bid 10 means there is no bid
        // yet, so the minimum is the next bid.
        assertTrue(screen.startsWith("screen: Auction House - Page 1\n  slot 0: minecraft:diamond x1\n    Auction #" + id
                + "\n    Seller: " + name(seller) + "\n    Buyout: 100\n    Current Bid: 0\n    Next Bid: 10\n    Expires In: 23h 59m"), screen);
        // Slot 49 holds the refresh button.
        assertTrue(screen.contains("slot 49: minecraft:emerald x1 \"Refresh Auctions\""), screen);
        assertTrue(ask(join("Browser"), "/ah page 3").startsWith("screen: Auction House - Page 3"));
    }

    @Test
    void sellListsAndEmptiesTheHand() {
        ServerPlayer seller = join("Seller");
        sell(seller, "50");
        // Listing takes the whole held stack out of the main hand.
        assertTrue(seller.getMainHandItem().isEmpty());
    }

    @Test
    void buyPaysTheSellerAndLeavesAClaim() {
        ServerPlayer seller = join("Seller");
        ServerPlayer buyer = join("Buyer");
        long id = sell(seller, "60");
        assertEquals("Bought auction #" + id + ". Use /ah claim to collect it.", ask(buyer, "/ah buy " + id));
        // The buyout of 60 moves in full from buyer to seller: 100 - 60 and 100 + 60, with no tax
        // taken.
        assertEquals(40, balance(buyer));
        assertEquals(160, balance(seller));
        assertTrue(ask(buyer, "/ah claim").contains("slot 0: minecraft:diamond x1"));
    }

    @Test
    void bidRefundsThePreviousBidder() {
        long id = sell(join("Seller"), "0 20");
        ServerPlayer first = join("Bidder");
        // Both players are called Bidder, but join appends a different number, so they are
        // separate accounts.
        ServerPlayer second = join("Bidder");
        assertEquals("Bid 20 on auction #" + id + ".", ask(first, "/ah bid " + id + " 20"));
        // The bid of 20 is taken from the bidder's balance at once.
        assertEquals(80, balance(first));
        assertEquals("Bid 30 on auction #" + id + ".", ask(second, "/ah bid " + id + " 30"));
        // Being outbid by 30 returns the 20, so the first bidder is back at 100.
        assertEquals(100, balance(first));
        assertEquals(70, balance(second));
        // A listing that has only a buyout of 50 refuses bids.
        assertEquals("That listing takes no bids.", ask(first, "/ah bid " + sell(join("Seller"), "50") + " 1"));
    }

    @Test
    void cancelGivesTheItemBackAsAClaim() {
        ServerPlayer seller = join("Seller");
        long id = sell(seller, "70");
        assertEquals("Cancelled auction #" + id + ".", ask(seller, "/ah cancel " + id));
        assertTrue(ask(seller, "/ah claim").contains("slot 0: minecraft:diamond x1"));
    }

    @Test
    void clickingAClaimMovesItIntoTheInventory() {
        ServerPlayer seller = join("Seller");
        ask(seller, "/ah cancel " + sell(seller, "70"));
        ask(seller, "/ah claim");
        // Counting starts here because ask returns after the first reply, while the redrawn screen
        // comes later.
        int mark = seller.messages.size();
        ask(seller, "click 0");
        until(() -> seller.messages.subList(mark, seller.messages.size()).stream().anyMatch(line -> line.startsWith("screen:")));
        // An empty task lets anything already queued on the server thread finish before the
        // messages are read.
        server().submit(() -> { }).join();
        String reply = String.join("\n", seller.messages.subList(mark, seller.messages.size()));
        // The item goes into the inventory first, and then the claims screen is redrawn without
        // it.
        assertTrue(reply.startsWith("inventory: + minecraft:diamond x1\nscreen: Auction House Claims - Page 1"), reply);
        assertFalse(reply.contains("slot 0:"), reply);
    }

    @Test
    void expiryOnTicksReturnsAnUnsoldItem() throws Exception {
        ServerPlayer seller = join("Seller");
        long id = sell(seller, "70");
        makeDue(id);
        // Stepping 1200 ticks lets the tick-driven expiry run; until then polls the claims screen
        // for the returned diamond.
        console("/tick step 1200");
        until(() -> ask(seller, "/ah claim").contains("slot 0: minecraft:diamond"));
    }

    @Test
    void balanceStartsAtTheStartingBalance() {
        ServerPlayer player = join("Saver");
        assertEquals("Balance: 100 coins", ask(player, "/money"));
        assertEquals("Balance: 100 coins", ask(player, "/ah balance"));
        assertEquals("Balance: 100 coins", ask(player, "/eco"));
    }

    @Test
    void topBalancesListsTheRichestFirst() {
        ServerPlayer rich = join("Rich");
        // A billion coins puts this player above the balances that other tests create.
        EchoesAuctionHouseMod.economy().setBalance(rich.getUUID(), name(rich), 1_000_000_000L).join();
        // Ten more accounts make sure there are enough to fill the list.
        for (int account = 0; account < 10; account++) {
            EchoesAuctionHouseMod.economy().balance(UUID.randomUUID(), "Filler").join();
        }
        String top = ask(join("Reader"), "/money top");
        assertTrue(top.startsWith("Top balances:\n1. " + name(rich) + " - 1000000000 coins\n2. "), top);
        // A header plus ten entries make 11 lines, so the list is cut at ten.
        assertEquals(11, top.lines().count());
        // On the console the header is the first line, so the rich player is at index 1.
        assertTrue(consoleAfter("/eco top").get(1).startsWith("1. " + name(rich)));
    }

    @Test
    void payMovesMoneyBetweenPlayers() {
        ServerPlayer payer = join("Payer");
        ServerPlayer payee = join("Payee");
        assertEquals("Paid 30 coins to " + name(payee) + ".", ask(payer, "/pay " + name(payee) + " 30"));
        // The payee's message can arrive after the payer's reply, so it is awaited.
        until(() -> payee.messages.contains("Received 30 coins from " + name(payer) + "."));
        assertEquals(70, balance(payer));
        assertEquals(130, balance(payee));
    }

    @Test
    void ecoBalanceShowsAnotherPlayer() {
        ServerPlayer other = join("Other");
        assertEquals(name(other) + " has 100 coins.", ask(join("Asker"), "/eco balance " + name(other)));
    }

    @Test
    void operatorsSetAddAndTakeMoney() {
        ServerPlayer admin = join("Admin");
        ServerPlayer target = join("Target");
        // Making the admin an operator lets the /eco subcommands run.
        console("/op " + name(admin));
        assertEquals("Set " + name(target) + "'s balance to 500 coins.", ask(admin, "/eco set " + name(target) + " 500"));
        assertEquals("Added 1 coin to " + name(target) + ".", ask(admin, "/eco add " + name(target) + " 1"));
        assertEquals("Added 9 coins to " + name(target) + ".", ask(admin, "/ah admin balance add " + name(target) + " 9"));
        // 500 + 1 + 9 - 110 leaves 400, so taking 401 below is refused and the balance stays at
        // 400.
        assertEquals("Took 110 coins from " + name(target) + ".", ask(admin, "/eco take " + name(target) + " 110"));
        assertEquals("failure: " + name(target) + " does not have enough money.", ask(admin, "/eco take " + name(target) + " 401"));
        assertEquals(400, balance(target));
    }

    @Test
    void reloadAppliesTheNewName() throws Exception {
        // This only writes the file; the reload is what puts the new name into the screen title.
        setConfig("auctionHouseName", "Bazaar");
        try {
            assertEquals(List.of("Auction house config reloaded."), consoleAfter("/ah admin reload"));
            assertTrue(ask(join("Browser"), "/ah").startsWith("screen: Bazaar - Page 1"));
        } finally {
            setConfig("auctionHouseName", "Auction House");
            console("/ah admin reload");
        }
    }

    @Test
    void playtimeRewardsPayOnlinePlayers() {
        ServerPlayer player = join("Player");
        // 18000 ticks is fifteen minutes at 20 ticks a second; the message and the balance of 110
        // show that one payment of 10 came within them.
        console("/tick step 18000");
        until(() -> player.messages.contains("You earned 10 coins for playing."));
        assertEquals(110, balance(player));
    }

    @Test
    void guildPerksAwardXpAndRaiseTheListingCap() {
        ServerPlayer seller = join("Guildmaster");
        ServerPlayer buyer = join("Member");
        EchoesGuildhallMod.guildService().awardActivityXp(seller, 594, "test");
        EchoesGuildhallMod.guildService().awardActivityXp(buyer, 99, "test");
        long id = sell(seller, "100");
        ask(buyer, "/ah buy " + id);
        // 594 + 5 for the listing + 100 / 100 for the sale, and 99 + 1 for the purchase.
        assertEquals(6, guildLevel(seller));
        assertEquals(1, guildLevel(buyer));
        // The first listing was bought, so these twelve are all active and reach the raised cap of
        // 12, which is 10 plus the level-6 bonus of 2 that ConfigAndItemsTest expects.
        for (int listing = 0; listing < 12; listing++) {
            sell(seller, "100");
        }
        console("/give " + name(seller) + " diamond 1");
        assertEquals("You already have 12 active listings.", ask(seller, "/ah sell 100"));
    }

    @Test
    void guildPerksAreOffWhenTheConfigSaysSo() throws Throwable {
        // The flag is written while the server is stopped, so the new server reads it when it
        // starts.
        restart(() -> setConfig("guildhallIntegrationEnabled", false));
        try {
            ServerPlayer seller = join("Loner");
            sell(seller, "100");
            // With the integration off, listing leaves the seller without a guild.
            assertTrue(EchoesGuildhallMod.guildService().guildFor(seller.getUUID()).isEmpty());
        } finally {
            // Restarting with the flag back on restores guild perks for later tests.
            restart(() -> setConfig("guildhallIntegrationEnabled", true));
        }
    }

    @Test
    void economyServesOtherMods() {
        var economy = EchoesAuctionHouseMod.economy();
        UUID from = UUID.randomUUID();
        UUID to = UUID.randomUUID();
        economy.deposit(from, "From", 50).join();
        // From has 100 + 50 = 150 and sends all of it, so To has 250 and then withdraws all of it,
        // leaving both at 0.
        assertTrue(economy.transfer(from, "From", to, "To", 150).join());
        assertTrue(economy.withdraw(to, "To", 250).join());
        assertEquals(0, economy.balance(from, "From").join());
        assertEquals(0, economy.balance(to, "To").join());
    }

    @Test
    void stopClosesTheDatabaseAfterQueuedWork() throws Throwable {
        ServerPlayer player = join("Sleeper");
        var economy = EchoesAuctionHouseMod.economy();
        // The deposit is not joined, so it may still be queued when the server stops.
        economy.deposit(player.getUUID(), name(player), 23);
        // After stop, the old economy rejects new work, yet the queued deposit was still written,
        // as the balance of 123 on the new server shows.
        restart(() -> assertThrows(RejectedExecutionException.class, () -> economy.balance(player.getUUID(), name(player))));
        assertEquals(123, balance(player));
    }

    private static int guildLevel(ServerPlayer player) {
        // A player with no guild counts as level 0.
        return EchoesGuildhallMod.guildService().guildFor(player.getUUID()).map(Guild::level).orElse(0);
    }
}
