/*
 * Immutable snapshot of one auction row, with helpers that derive the buyout, bid state and next
 * acceptable bid from its fields.
 */
package com.zendalia.auctionhouse.auction;

import java.util.Optional;
import java.util.UUID;

public record AuctionListing(long id, UUID sellerUuid, String sellerName, String itemData, long createdAt, long expiresAt,
                             long buyoutPrice, long minBid, long highestBid, UUID highestBidderUuid, String highestBidderName,
                             AuctionStatus status) {
    public boolean hasBuyout() { return buyoutPrice > 0; }
    /**
     * Both a bidder and a positive amount are required to count as a bid.
     */
    public boolean hasBid() { return highestBidderUuid != null && highestBid > 0; }
    /**
     * With a minimum bid of 100 and no bids yet, this returns 100; after a bid of 150 it returns
     * 151.
     */
    public long nextBidMinimum() { return hasBid() ? highestBid + 1 : minBid; }
    public Optional<UUID> highestBidder() { return Optional.ofNullable(highestBidderUuid); }
}
