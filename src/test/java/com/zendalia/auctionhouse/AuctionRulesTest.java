/*
 * Drives the auction house end to end through TestServer's helpers. Players join under fresh
 * names, type commands or slot clicks through ask, and the assertions check exact reply text and
 * balances read back from the economy. A new player holds 100 coins, so balances such as 50 or 140
 * follow directly from the prices each test uses. Listings come from sell, which first gives a
 * diamond and returns the auction id parsed from the reply. makeDue and the admin expire command
 * force expiry without waiting out the listing time.
 */
package com.zendalia.auctionhouse;

import static com.zendalia.auctionhouse.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The rules that selling, bidding, buying out, cancelling, expiry, claims and the screens rest on. */
class AuctionRulesTest {
    @Test
    void sellingRefusesAnEmptyHandNoPriceAndTheEleventhListing() {
        ServerPlayer seller = join("Seller");
        // Nothing has been given yet, so the main hand is empty.
        assertEquals("Hold the item you want to sell in your main hand.", ask(seller, "/ah sell 10"));
        console("/give " + name(seller) + " diamond 1");
        // A price of 0 with no second number gives neither a buyout nor a minimum bid.
        assertEquals("Set a buyout, a minimum bid, or both.", ask(seller, "/ah sell 0"));
        // These ten listings reach the cap at which the next sell is refused.
        for (int listing = 0; listing < 10; listing++) {
            sell(seller, "10");
        }
        console("/give " + name(seller) + " diamond 1");
        assertEquals("You already have 10 active listings.", ask(seller, "/ah sell 10"));
        // The refused eleventh sale must leave the diamond in hand rather than take it.
        assertFalse(seller.getMainHandItem().isEmpty());
    }

    @Test
    void sellingLastsSeventyTwoHoursByDefault() {
        sell(join("Seller"), "10");
        // A moment passes between listing and drawing the screen, so 72 hours shows as 71 hours
        // and some minutes, written 2d 23h.
        assertTrue(ask(join("Browser"), "/ah").contains("Expires In: 2d 23h"));
    }

    @Test
    void biddingNeedsTheMinimumAndNotOwnListing() {
        ServerPlayer seller = join("Seller");
        ServerPlayer bidder = join("Bidder");
        // The arguments "0 20" mean no buyout and a minimum bid of 20.
        long id = sell(seller, "0 20");
        assertEquals("You cannot bid on your own listing.", ask(seller, "/ah bid " + id + " 25"));
        assertEquals("Minimum bid is 20.", ask(bidder, "/ah bid " + id + " 19"));
        ask(bidder, "/ah bid " + id + " 20");
        // After a standing bid of 20, the next bid must be at least 21; join adds a number to the
        // name, so this is a different player.
        assertEquals("Minimum bid is 21.", ask(join("Bidder"), "/ah bid " + id + " 20"));
        // A fresh player has 100 coins, so 101 clears the minimum of 21 but not the balance.
        assertEquals("You do not have enough money.", ask(join("Bidder"), "/ah bid " + id + " 101"));
    }

    @Test
    void aBidAtOrOverTheBuyoutBuysAtTheBuyoutPrice() {
        ServerPlayer bidder = join("Bidder");
        // Buyout 50, minimum bid 10.
        long id = sell(join("Seller"), "50 10");
        // The bid of 80 exceeds the buyout, so the sale goes through at 50 and 100 - 50 leaves 50.
        assertEquals("Bought auction #" + id + ". Use /ah claim to collect it.", ask(bidder, "/ah bid " + id + " 80"));
        assertEquals(50, balance(bidder));
    }

    @Test
    void buyingOutRefusesOwnBidOnlyInactiveAndShortListings() {
        ServerPlayer seller = join("Seller");
        ServerPlayer buyer = join("Buyer");
        // A buyout of 150 is more than a new player's 100 coins.
        long expensive = sell(seller, "150");
        long bidOnly = sell(seller, "0 10");
        assertEquals("You cannot buy your own listing.", ask(seller, "/ah buy " + expensive));
        assertEquals("That listing has no buyout.", ask(buyer, "/ah buy " + bidOnly));
        assertEquals("You do not have enough money.", ask(buyer, "/ah buy " + expensive));
        // The refused buy moves no money either way.
        assertEquals(100, balance(buyer));
        assertEquals(100, balance(seller));
        ask(seller, "/ah cancel " + expensive);
        // Once cancelled, the listing answers as inactive rather than as too expensive.
        assertEquals("That listing is not active.", ask(buyer, "/ah buy " + expensive));
    }

    @Test
    void buyingOutRefundsTheStandingBidder() {
        ServerPlayer bidder = join("Bidder");
        long id = sell(join("Seller"), "50 10");
        // The bid of 10 is held from the bidder, and the buyout below returns it, bringing them
        // back to 100.
        ask(bidder, "/ah bid " + id + " 10");
        ask(join("Buyer"), "/ah buy " + id);
        assertEquals(100, balance(bidder));
    }

    @Test
    void cancellingIsForTheSellerAndRefundsTheBidder() {
        ServerPlayer seller = join("Seller");
        ServerPlayer bidder = join("Bidder");
        long id = sell(seller, "0 10");
        ask(bidder, "/ah bid " + id + " 10");
        // The bidder is refused here, and the seller's cancel afterwards returns the bid of 10.
        assertEquals("You can only cancel your own listings.", ask(bidder, "/ah cancel " + id));
        ask(seller, "/ah cancel " + id);
        assertEquals(100, balance(bidder));
    }

    @Test
    void expiryWithABidPaysTheSellerAndGivesTheWinnerAClaim() throws Exception {
        ServerPlayer seller = join("Seller");
        ServerPlayer winner = join("Winner");
        long id = sell(seller, "0 10");
        ask(winner, "/ah bid " + id + " 40");
        // makeDue writes expires_at = 0 into the listing's database row, so it is past due without
        // waiting.
        makeDue(id);
        // The command only queues the pass and replies at once, so the seller's payout has to be
        // awaited with until.
        assertEquals("Auction expiration pass queued.", consoleAfter("/ah admin expire").get(0));
        // The seller's 100 plus the winning bid of 40.
        until(() -> balance(seller) == 140);
        assertTrue(ask(winner, "/ah claim").contains("slot 0: minecraft:diamond"));
    }

    @Test
    void aFullInventoryKeepsTheClaimAndRoomForPartSpendsIt() {
        ServerPlayer seller = join("Seller");
        // Two diamonds plus the one sell gives make three, which the claim later shows as x3;
        // cancelling turns that listing into a claim.
        console("/give " + name(seller) + " diamond 2");
        ask(seller, "/ah cancel " + sell(seller, "10"));
        // Thirty-six stacks of 64 logs fill every main inventory slot.
        for (int slot = 0; slot < 36; slot++) {
            console("/give " + name(seller) + " oak_log 64");
        }
        ask(seller, "/ah claim");
        // With no free slot the click is refused and the claim stays.
        assertEquals("Make room in your inventory first.", ask(seller, "click 0"));
        assertTrue(ask(seller, "/ah claim").contains("slot 0: minecraft:diamond x3"));
        // Slot 35 now holds 63 diamonds, which leaves room for exactly one more diamond and no
        // empty slot.
        server().submit(() -> seller.getInventory().setItem(35, new ItemStack(Items.DIAMOND, 63))).join();
        // One of the three diamonds fits onto the stack of 63 and the other two are dropped, yet
        // the whole claim is used up.
        assertEquals("inventory: + minecraft:diamond x1\ndropped: minecraft:diamond x2", ask(seller, "click 0"));
        assertFalse(ask(seller, "/ah claim").contains("slot 0:"));
    }

    @Test
    void screensShowBidsWithoutBuyoutAndPreviousStaysOnTheFirstPage() {
        ServerPlayer bidder = join("Bidder");
        long id = sell(join("Seller"), "0 10");
        ask(bidder, "/ah bid " + id + " 15");
        String screen = ask(bidder, "/ah");
        // On a listing that has only a minimum bid, a bid of 15 shows Next Bid 16 and Buyout None.
        assertTrue(screen.contains("Buyout: None\n    Current Bid: 15\n    Next Bid: 16\n    Top Bidder: " + name(bidder)), screen);
        // Clicking slot 45 while on the first page redraws page 1.
        assertTrue(ask(bidder, "click 45").startsWith("screen: Auction House - Page 1"));
    }

    @Test
    void clickingAListingBuysIt() {
        ServerPlayer buyer = join("Buyer");
        long id = sell(join("Seller"), "30");
        ask(buyer, "/ah");
        // The newest listing sits in slot 0, and a click buys it at its buyout of 30; only the
        // first reply line is compared, since a screen follows.
        assertEquals("Bought auction #" + id + ". Use /ah claim to collect it.", ask(buyer, "click 0").lines().findFirst().get());
        // 100 - 30.
        assertEquals(70, balance(buyer));
    }
}
