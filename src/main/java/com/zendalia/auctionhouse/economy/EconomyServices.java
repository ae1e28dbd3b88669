/*
 * Picks the economy backend at startup: it logs when the OctoEconomy API class is loadable, yet in
 * every case returns the SQLite-backed service over the given database.
 */
package com.zendalia.auctionhouse.economy;

import com.zendalia.auctionhouse.EchoesAuctionHouseMod;
import com.zendalia.auctionhouse.db.AuctionDatabase;

public final class EconomyServices {

    private EconomyServices() {
    }

    public static EconomyService create(AuctionDatabase database) {
        if (OctoEconomyHook.isPresent()) {
            EchoesAuctionHouseMod.LOGGER.info("OctoEconomyApi detected. Using the internal SQLite economy until an implementation exposes a stable server account service.");
        }

        EchoesAuctionHouseMod.LOGGER.info("Using SQLite fallback economy for auction transactions.");
        return new SqliteEconomyService(database);
    }
}
