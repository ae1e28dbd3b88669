/*
 * Applies the auction rules on top of the async database, economy and guild services: listing,
 * bidding, buyouts, cancelling, expiry and claim lookups. Buyout, bid, cancel and expiry are
 * chained one after another through a shared queue, so their read-check-write steps on a listing
 * do not interleave. Sold, won, cancelled and expired items go to players as claim records holding
 * the serialized item, and money moves through withdrawals and deposits. Listing creation takes
 * the item from the seller's hand on the server thread.
 */
package com.zendalia.auctionhouse.auction;

import com.zendalia.auctionhouse.EchoesAuctionHouseMod;
import com.zendalia.auctionhouse.db.AuctionDatabase;
import com.zendalia.auctionhouse.economy.EconomyService;
import com.zendalia.auctionhouse.integration.GuildhallProvider;
import com.zendalia.auctionhouse.util.ItemSerializer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;

public final class AuctionManager {
    private final AuctionDatabase database;
    private final EconomyService economy;
    private final GuildhallProvider guildhall;
    /**
     * Tail of the serialization chain; it is only replaced inside the synchronized serialized
     * method.
     */
    private CompletableFuture<?> listingQueue = CompletableFuture.completedFuture(null);

    public AuctionManager(AuctionDatabase database, EconomyService economy, GuildhallProvider guildhall) {
        this.database = database;
        this.economy = economy;
        this.guildhall = guildhall;
    }

    public CompletableFuture<AuctionResult> listItem(ServerPlayer seller, ItemStack stack, long buyoutPrice, long minBid, long hours) {
        if (stack.isEmpty()) return CompletableFuture.completedFuture(AuctionResult.fail("Hold the item you want to sell in your main hand."));
        // Rejects a listing with neither price set; buyout 500 with minimum bid 0 is a valid
        // buyout-only listing.
        if (buyoutPrice <= 0 && minBid <= 0) return CompletableFuture.completedFuture(AuctionResult.fail("Set a buyout, a minimum bid, or both."));
        if (buyoutPrice < 0 || minBid < 0 || hours <= 0) return CompletableFuture.completedFuture(AuctionResult.fail("Auction values must be positive."));

        var sellerUuid = seller.getUUID();
        var sellerName = seller.getGameProfile().name();
        // Taken up front so the hand check and any refund use the stack as it was when the command
        // ran.
        var listedStack = stack.copy();
        var itemData = ItemSerializer.encode(listedStack, seller.level().getServer().registryAccess());
        long now = System.currentTimeMillis();
        // Converts hours to milliseconds; for example, 72 hours adds 259,200,000 ms.
        long expiresAt = now + hours * 60 * 60 * 1000;

        return database.activeListingCount(sellerUuid).thenCompose(active -> {
            // Computed when the count returns, using the seller's current guild level.
            int listingLimit = listingLimit(seller);
            if (active >= listingLimit) {
                return CompletableFuture.completedFuture(AuctionResult.fail("You already have " + listingLimit + " active listings."));
            }
            var result = new CompletableFuture<AuctionResult>();
            // The hand is re-checked on the server thread so the item cannot be swapped out while the count query runs.
            seller.level().getServer().execute(() -> {
                var currentStack = seller.getMainHandItem();
                if (currentStack.isEmpty() || !ItemStack.matches(currentStack, listedStack)) {
                    result.complete(AuctionResult.fail("Keep the item in your main hand until it is listed."));
                    return;
                }
                // Empties the hand before the insert so the item cannot be both listed and kept;
                // if the insert fails, the copy is returned below.
                currentStack.setCount(0);
                database.insertListing(sellerUuid, sellerName, itemData, now, expiresAt, buyoutPrice, minBid)
                        .thenApply(id -> {
                            // Guild XP is awarded only after the insert has succeeded.
                            guildhall.awardGuildXp(seller, EchoesAuctionHouseMod.config().guildXpForListing(), "auction listing");
                            return AuctionResult.ok("Listed item as auction #" + id + ".");
                        })
                        .whenComplete((auctionResult, throwable) -> {
                            if (throwable != null) {
                                // Inventory changes are sent back to the server thread because
                                // this callback runs on whichever thread completed the insert.
                                seller.level().getServer().execute(() -> seller.getInventory().placeItemBackInInventory(listedStack.copy(), Prediction.SERVER_ONLY));
                                result.complete(AuctionResult.fail("Could not create the listing. Your item was returned."));
                            } else {
                                result.complete(auctionResult);
                            }
                        });
            });
            return result;
        });
    }

    public CompletableFuture<List<AuctionListing>> page(int page) {
        // Negative pages clamp to 0; page 2 reads 45 rows starting at offset 90.
        int safePage = Math.max(0, page);
        return database.activeListings(safePage * EchoesAuctionHouseMod.PAGE_SIZE, EchoesAuctionHouseMod.PAGE_SIZE);
    }

    public CompletableFuture<AuctionResult> buyout(ServerPlayer buyer, long listingId) {
        return serialized(() -> performBuyout(buyer, listingId));
    }

    private CompletableFuture<AuctionResult> performBuyout(ServerPlayer buyer, long listingId) {
        var buyerUuid = buyer.getUUID();
        var buyerName = buyer.getGameProfile().name();
        return database.listing(listingId).thenCompose(optional -> {
            // The listing is re-read inside the queue, so one sold or cancelled by an earlier
            // queued action fails here.
            if (optional.isEmpty() || optional.get().status() != AuctionStatus.ACTIVE) return CompletableFuture.completedFuture(AuctionResult.fail("That listing is not active."));
            var listing = optional.get();
            if (!listing.hasBuyout()) return CompletableFuture.completedFuture(AuctionResult.fail("That listing has no buyout."));
            if (listing.sellerUuid().equals(buyerUuid)) return CompletableFuture.completedFuture(AuctionResult.fail("You cannot buy your own listing."));
            // Money is withdrawn before anything is paid out; a false result leaves every other
            // record unchanged.
            return economy.withdraw(buyerUuid, buyerName, listing.buyoutPrice()).thenCompose(withdrawn -> {
                if (!withdrawn) return CompletableFuture.completedFuture(AuctionResult.fail("You do not have enough money."));
                var sellerPay = economy.deposit(listing.sellerUuid(), listing.sellerName(), listing.buyoutPrice());
                // A buyout ends the auction, so the standing high bid, already withdrawn when it
                // was placed, is refunded.
                var previousBidRefund = listing.highestBidder()
                        .map(uuid -> economy.deposit(uuid, listing.highestBidderName(), listing.highestBid()))
                        .orElseGet(() -> CompletableFuture.completedFuture(null));
                var claim = database.addClaim(buyerUuid, buyerName, listing.itemData(), "Bought auction #" + listing.id());
                // Payment, refund, claim and SOLD status run concurrently; the result waits for
                // all four, and the returned future fails if any of them fails.
                return CompletableFuture.allOf(sellerPay, previousBidRefund, claim, database.updateStatus(listing.id(), AuctionStatus.SOLD))
                        .thenApply(ignored -> {
                            awardSaleXp(buyer, listing.buyoutPrice(), "auction purchase");
                            // getPlayer returns null for an offline seller, who then gets no sale
                            // XP.
                            var seller = buyer.level().getServer().getPlayerList().getPlayer(listing.sellerUuid());
                            if (seller != null) awardSaleXp(seller, listing.buyoutPrice(), "auction sale");
                            return AuctionResult.ok("Bought auction #" + listing.id() + ". Use /ah claim to collect it.");
                        });
            });
        });
    }

    public CompletableFuture<AuctionResult> bid(ServerPlayer bidder, long listingId, long amount) {
        var bidderUuid = bidder.getUUID();
        var bidderName = bidder.getGameProfile().name();
        return serialized(() -> database.listing(listingId).thenCompose(optional -> {
            if (optional.isEmpty() || optional.get().status() != AuctionStatus.ACTIVE) return CompletableFuture.completedFuture(AuctionResult.fail("That listing is not active."));
            var listing = optional.get();
            if (listing.minBid() <= 0) return CompletableFuture.completedFuture(AuctionResult.fail("That listing takes no bids."));
            if (listing.sellerUuid().equals(bidderUuid)) return CompletableFuture.completedFuture(AuctionResult.fail("You cannot bid on your own listing."));
            // With a highest bid of 150, any amount below 151 is rejected here.
            if (amount < listing.nextBidMinimum()) return CompletableFuture.completedFuture(AuctionResult.fail("Minimum bid is " + listing.nextBidMinimum() + "."));
            // A bid at or above the buyout price becomes a buyout and is charged the buyout price:
            // with a buyout of 1000, a bid of 1200 pays 1000. performBuyout is called directly
            // because this code already runs inside the queue, and going through serialized again
            // would wait on itself.
            if (listing.hasBuyout() && amount >= listing.buyoutPrice()) return performBuyout(bidder, listingId);
            return economy.withdraw(bidderUuid, bidderName, amount).thenCompose(withdrawn -> {
                if (!withdrawn) return CompletableFuture.completedFuture(AuctionResult.fail("You do not have enough money."));
                var previousRefund = listing.highestBidder()
                        .map(uuid -> economy.deposit(uuid, listing.highestBidderName(), listing.highestBid()))
                        .orElseGet(() -> CompletableFuture.completedFuture(null));
                // The previous bidder is refunded before the new bid is recorded.
                return previousRefund
                        .thenCompose(ignored -> database.updateBid(listing.id(), bidderUuid, bidderName, amount))
                        .thenApply(ignored -> AuctionResult.ok("Bid " + amount + " on auction #" + listing.id() + "."));
            });
        }));
    }

    public CompletableFuture<AuctionResult> cancel(ServerPlayer player, long listingId) {
        var playerUuid = player.getUUID();
        return serialized(() -> database.listing(listingId).thenCompose(optional -> {
            if (optional.isEmpty() || optional.get().status() != AuctionStatus.ACTIVE) return CompletableFuture.completedFuture(AuctionResult.fail("That listing is not active."));
            var listing = optional.get();
            if (!listing.sellerUuid().equals(playerUuid)) return CompletableFuture.completedFuture(AuctionResult.fail("You can only cancel your own listings."));
            // Cancelling refunds any high bidder, and the item returns to the seller as a claim.
            var refund = listing.highestBidder()
                    .map(uuid -> economy.deposit(uuid, listing.highestBidderName(), listing.highestBid()))
                    .orElseGet(() -> CompletableFuture.completedFuture(null));
            return CompletableFuture.allOf(refund, database.addClaim(playerUuid, player.getGameProfile().name(), listing.itemData(), "Cancelled auction #" + listing.id()),
                            database.updateStatus(listing.id(), AuctionStatus.CANCELLED))
                    .thenApply(ignored -> AuctionResult.ok("Cancelled auction #" + listing.id() + "."));
        }));
    }

    public CompletableFuture<List<ClaimRecord>> claims(ServerPlayer player, int page) {
        int safePage = Math.max(0, page);
        return database.claims(player.getUUID(), safePage * EchoesAuctionHouseMod.PAGE_SIZE, EchoesAuctionHouseMod.PAGE_SIZE);
    }

    public CompletableFuture<Void> deleteClaim(long claimId, UUID ownerUuid) {
        return database.deleteClaim(claimId, ownerUuid);
    }

    public void expireAuctions(MinecraftServer server) {
        // Runs in the queue so expiry does not interleave with bids or buyouts on the same
        // listings.
        serialized(() -> database.expireDue(System.currentTimeMillis()).thenAccept(expired -> {
            for (var listing : expired) {
                // The winner's money was withdrawn when the bid was placed, so here the seller is
                // paid and the winner gets the item claim; without a bid, the item goes back to
                // the seller.
                if (listing.hasBid()) {
                    economy.deposit(listing.sellerUuid(), listing.sellerName(), listing.highestBid());
                    database.addClaim(listing.highestBidderUuid(), listing.highestBidderName(), listing.itemData(), "Won auction #" + listing.id());
                } else {
                    database.addClaim(listing.sellerUuid(), listing.sellerName(), listing.itemData(), "Expired auction #" + listing.id());
                }
            }
            if (!expired.isEmpty()) {
                EchoesAuctionHouseMod.LOGGER.info("Expired {} auction listings.", expired.size());
            }
        }));
    }

    public EconomyService economy() { return economy; }

    private int listingLimit(ServerPlayer seller) {
        // For example, base 10 plus whatever bonus the config grants for the seller's guild level.
        return EchoesAuctionHouseMod.MAX_ACTIVE_LISTINGS_PER_PLAYER
                + EchoesAuctionHouseMod.config().guildListingBonus(guildhall.guildLevel(seller));
    }

    private synchronized <T> CompletableFuture<T> serialized(Supplier<CompletableFuture<T>> action) {
        // handle turns the previous result or failure into null, so one failed action does not
        // block later ones; thenCompose starts the action only after its predecessor has finished.
        CompletableFuture<T> next = listingQueue.handle((value, error) -> null).thenCompose(ignored -> action.get());
        listingQueue = next;
        return next;
    }

    private void awardSaleXp(ServerPlayer player, long value, String reason) {
        // The config derives the XP amount from the sale value.
        guildhall.awardGuildXp(player, EchoesAuctionHouseMod.config().guildXpForSale(value), reason);
    }
}
