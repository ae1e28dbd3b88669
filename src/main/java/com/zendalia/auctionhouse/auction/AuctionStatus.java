/*
 * Lifecycle states of a listing; only ACTIVE listings accept bids, buyouts and cancellation.
 */
package com.zendalia.auctionhouse.auction;

public enum AuctionStatus {
    ACTIVE,
    SOLD,
    EXPIRED,
    CANCELLED
}
