/*
 * Carries one player's UUID, name and long balance together.
 */
package com.zendalia.auctionhouse.economy;

import java.util.UUID;

public record BalanceEntry(UUID playerUuid, String playerName, long balance) {
}
