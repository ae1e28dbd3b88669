/*
 * Implements the economy contract by forwarding each call to the auction database and returning
 * the database's futures as they are. Calls that read or move money also hand the database the
 * configured starting balance, while setBalance and topBalances pass only their own arguments.
 * Beyond the database reference the service keeps no state, and name() labels it as SQLite.
 */
package com.zendalia.auctionhouse.economy;

import com.zendalia.auctionhouse.EchoesAuctionHouseMod;
import com.zendalia.auctionhouse.db.AuctionDatabase;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class SqliteEconomyService implements EconomyService {

    private final AuctionDatabase database;

    public SqliteEconomyService(AuctionDatabase database) {
        this.database = database;
    }

    @Override
    public CompletableFuture<Long> balance(UUID playerUuid, String playerName) {
        // The starting balance is read from config() on every call rather than captured in the
        // constructor, so each request uses whatever the config returns at that moment.
        return database.balance(playerUuid, playerName, EchoesAuctionHouseMod.config().startingBalance());
    }

    @Override
    public CompletableFuture<Boolean> withdraw(UUID playerUuid, String playerName, long amount) {
        return database.withdraw(playerUuid, playerName, amount, EchoesAuctionHouseMod.config().startingBalance());
    }

    @Override
    public CompletableFuture<Void> deposit(UUID playerUuid, String playerName, long amount) {
        return database.deposit(playerUuid, playerName, amount, EchoesAuctionHouseMod.config().startingBalance());
    }

    @Override
    public CompletableFuture<Boolean> transfer(UUID fromUuid, String fromName, UUID toUuid, String toName, long amount) {
        return database.transfer(fromUuid, fromName, toUuid, toName, amount, EchoesAuctionHouseMod.config().startingBalance());
    }

    @Override
    public CompletableFuture<Boolean> transferTaxed(UUID fromUuid, String fromName, UUID toUuid, String toName,
            long amount, long taxAmount) {
        return database.transferTaxed(fromUuid, fromName, toUuid, toName, amount, taxAmount,
                EchoesAuctionHouseMod.config().startingBalance());
    }

    @Override
    public CompletableFuture<Void> setBalance(UUID playerUuid, String playerName, long balance) {
        // An explicit set is given the new balance directly, so no starting balance is passed
        // here.
        return database.setBalance(playerUuid, playerName, balance);
    }

    @Override
    public CompletableFuture<List<BalanceEntry>> topBalances(int limit) {
        return database.topBalances(limit);
    }

    @Override
    public String name() {
        return "SQLite";
    }
}
