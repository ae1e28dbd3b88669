/*
 * Loads AuctionHouseConfig from a JUnit temporary directory, so these tests need no server except
 * for the item test, which borrows the test server's registries to encode and decode stacks. The
 * config tests check that a missing file is written with its defaults. They also check that blank,
 * zero, null, overlong or wrongly typed values fall back to defaults or are cut down.
 */
package com.zendalia.auctionhouse;

import static org.junit.jupiter.api.Assertions.*;

import com.zendalia.auctionhouse.config.AuctionHouseConfig;
import com.zendalia.auctionhouse.util.ItemSerializer;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How config.json is written and normalised, and how listed items are stored. */
class ConfigAndItemsTest {
    @TempDir
    Path directory;

    @Test
    void aMissingFileIsWrittenWithTheDefaults() throws Exception {
        // The directory starts empty, so load creates config.json.
        AuctionHouseConfig config = AuctionHouseConfig.load(directory);
        assertTrue(Files.readString(directory.resolve("config.json")).contains("\"startingBalance\": 100"));
        // Money is written "coin" for exactly 1 and "coins" otherwise, including 0.
        assertEquals("1 coin", config.formatMoney(1));
        assertEquals("0 coins", config.formatMoney(0));
        // With the defaults, level 2 gives no extra listings, level 6 gives 2, and level 30 stops
        // at 5; a sale worth 250 gives 2 guild XP.
        assertEquals(0, config.guildListingBonus(2));
        assertEquals(2, config.guildListingBonus(6));
        assertEquals(5, config.guildListingBonus(30));
        assertEquals(2, config.guildXpForSale(250));
    }

    @Test
    void readValuesAreNormalised() throws Exception {
        Files.writeString(directory.resolve("config.json"), """
                {"auctionHouseName": "  ", "guildXpForListing": 0, "guildXpPerSaleValue": 0, "guildListingBonusEveryLevels": 0,
                 "maxGuildListingBonus": 0, "guildhallIntegrationEnabled": null}""");
        AuctionHouseConfig config = AuctionHouseConfig.load(directory);
        // A blank name falls back to the default, and zeros in the guild settings give the same
        // results as the defaults above.
        assertEquals("Auction House", config.auctionHouseName());
        assertEquals(5, config.guildXpForListing());
        assertEquals(2, config.guildXpForSale(250));
        assertEquals(5, config.guildListingBonus(30));
        assertEquals(2, config.guildListingBonus(6));
        // A null flag reads as enabled.
        assertTrue(config.guildhallIntegrationEnabled());
        Files.writeString(directory.resolve("config.json"), "{\"auctionHouseName\": \"" + "x".repeat(60) + "\"}");
        // A 60-character name is cut to its first 48 characters.
        assertEquals("x".repeat(48), AuctionHouseConfig.load(directory).auctionHouseName());
        Files.writeString(directory.resolve("config.json"), "{\"startingBalance\": \"lots\"}");
        // A string where a number belongs leaves the default of 100.
        assertEquals(100, AuctionHouseConfig.load(directory).startingBalance());
    }

    @Test
    void itemsRoundTripAndGarbageDecodesToEmpty() {
        var registries = TestServer.server().registryAccess();
        ItemStack stack = new ItemStack(Items.DIAMOND_SWORD, 1);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Edge \"of\" Night"));
        // A custom name containing quotes survives encode then decode; ItemStack.matches compares
        // item, count and components.
        assertTrue(ItemStack.matches(stack, ItemSerializer.decode(ItemSerializer.encode(stack, registries), registries)));
        // Extra text after the stack data makes decode return an empty stack rather than fail.
        assertTrue(ItemSerializer.decode("{id:\"minecraft:diamond\",count:1} trailing", registries).isEmpty());
    }
}
