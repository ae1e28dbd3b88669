/*
 * A stored item awaiting collection by its owner, with the serialized item, a reason text and its
 * creation time.
 */
package com.zendalia.auctionhouse.auction;

import java.util.UUID;

public record ClaimRecord(long id, UUID ownerUuid, String ownerName, String itemData, String reason, long createdAt) {}
