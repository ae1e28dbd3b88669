/*
 * Outcome of an auction action: a success flag plus a message for the player, built through ok or
 * fail.
 */
package com.zendalia.auctionhouse.auction;

public record AuctionResult(boolean success, String message) {
    public static AuctionResult ok(String message) { return new AuctionResult(true, message); }
    public static AuctionResult fail(String message) { return new AuctionResult(false, message); }
}
