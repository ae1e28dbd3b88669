/*
 * Calls EconomyService directly for accounts keyed by random UUIDs, and drives /pay, /eco and /ah
 * admin through TestServer to check the command refusals. An account not seen before reads as 100,
 * so the first withdrawal or balance call on a fresh UUID starts from there. The test that changes
 * config.json restores it and reloads in a finally block, so later tests on the shared server see
 * the defaults.
 */
package com.zendalia.auctionhouse;

import static com.zendalia.auctionhouse.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zendalia.auctionhouse.economy.BalanceEntry;
import com.zendalia.auctionhouse.economy.EconomyService;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The economy's rules as other mods call them, and the refusals of the money and admin commands. */
class EconomyAndCommandsTest {
    @Test
    void withdrawingTooMuchLeavesTheBalance() {
        EconomyService economy = economy();
        UUID player = UUID.randomUUID();
        // 101 is one more than a fresh account's 100, so the withdrawal is refused and nothing is
        // taken.
        assertFalse(economy.withdraw(player, "Short", 101).join());
        assertEquals(100, economy.balance(player, "Short").join());
    }

    @Test
    void taxedTransfersRefuseBadRequestsAndKeepTheTax() {
        EconomyService economy = economy();
        UUID from = UUID.randomUUID();
        UUID to = UUID.randomUUID();
        // Refused cases: an amount of 0, a tax of 11 above an amount of 10, and a payer who is
        // also the payee.
        assertFalse(economy.transferTaxed(from, "From", to, "To", 0, 0).join());
        assertFalse(economy.transferTaxed(from, "From", to, "To", 10, 11).join());
        assertFalse(economy.transferTaxed(from, "From", from, "From", 10, 1).join());
        // Of 50 sent with a tax of 10, the sender loses 50 and the receiver gains 40, so the 10
        // goes to neither account.
        assertTrue(economy.transferTaxed(from, "From", to, "To", 50, 10).join());
        assertEquals(50, economy.balance(from, "From").join());
        assertEquals(140, economy.balance(to, "To").join());
    }

    @Test
    void setBalanceFloorsAtZeroAndTopBalancesAreInOrder() {
        EconomyService economy = economy();
        UUID player = UUID.randomUUID();
        // A negative target is stored as 0.
        economy.setBalance(player, "Broke", -5).join();
        assertEquals(0, economy.balance(player, "Broke").join());
        List<Long> top = economy.topBalances(10).join().stream().map(BalanceEntry::balance).toList();
        // The list must already be sorted from highest to lowest.
        assertEquals(top.stream().sorted((first, second) -> Long.compare(second, first)).toList(), top);
    }

    @Test
    void payRefusesWhenDisabledToOneselfAndWithoutTheMoney() throws Exception {
        ServerPlayer payer = join("Payer");
        ServerPlayer payee = join("Payee");
        assertEquals("You cannot pay yourself.", ask(payer, "/pay " + name(payer) + " 5"));
        assertEquals("You do not have enough money.", ask(payer, "/pay " + name(payee) + " 101"));
        // The flag takes effect only after /ah admin reload, and the finally block puts it back
        // for later tests.
        setConfig("payCommandEnabled", false);
        try {
            console("/ah admin reload");
            assertEquals("failure: Player payments are disabled.", ask(payer, "/pay " + name(payee) + " 5"));
        } finally {
            setConfig("payCommandEnabled", true);
            console("/ah admin reload");
        }
        // The payee's unchanged 100 shows that none of the refused payments went through.
        assertEquals(100, balance(payee));
    }

    @Test
    void adminCommandsAreForOperatorsAndAhIsForPlayers() {
        ServerPlayer player = join("Player");
        // A player who is not an operator gets a failure, and their balance stays at 100.
        assertTrue(ask(player, "/eco set " + name(player) + " 999").startsWith("failure: "));
        assertTrue(ask(player, "/ah admin expire").startsWith("failure: "));
        assertEquals(100, balance(player));
        // /ah from the console is refused because it needs a player.
        assertEquals(List.of("failure: This command must be run by a player."), consoleAfter("/ah"));
    }

    private static EconomyService economy() {
        // Calling server() first makes sure the shared server, and with it the mod's economy, has
        // started.
        server();
        return EchoesAuctionHouseMod.economy();
    }
}
