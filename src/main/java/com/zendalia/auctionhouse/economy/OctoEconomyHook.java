/*
 * Detects whether the OctoEconomy API class can be loaded, answering false when Class.forName
 * cannot find it.
 */
package com.zendalia.auctionhouse.economy;

public final class OctoEconomyHook {

    private OctoEconomyHook() {
    }

    public static boolean isPresent() {
        try {
            Class.forName("com.epherical.octoecon.api.EconomyApi");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
