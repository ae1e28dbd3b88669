package com.zendalia.auctionhouse.economy;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Async account operations; a Boolean result reports whether the money moved.
 */
public interface EconomyService {
    CompletableFuture<Long> balance(UUID uuid, String name);
    CompletableFuture<Boolean> withdraw(UUID uuid, String name, long amount);
    CompletableFuture<Void> deposit(UUID uuid, String name, long amount);
    CompletableFuture<Boolean> transfer(UUID fromUuid, String fromName, UUID toUuid, String toName, long amount);

    /**
     * Takes the amount and the tax separately so the taxed transfer completes as one call; the
     * sender pays the amount and the receiver gets it less the tax.
     */
    CompletableFuture<Boolean> transferTaxed(UUID fromUuid, String fromName, UUID toUuid, String toName, long amount, long taxAmount);

    CompletableFuture<Void> setBalance(UUID uuid, String name, long balance);
    CompletableFuture<List<BalanceEntry>> topBalances(int limit);

    String name();
}
