/*
 * Loads the auction house settings from config.json in the given data directory using Gson, and
 * writes a pretty-printed file of defaults when none exists yet. Gson fills the fields, and keys
 * missing from the JSON keep the initial values shown here. A loaded instance then goes through
 * normalized(), which trims the text and resets numbers that are out of range. Most accessors and
 * formatMoney clamp or clean again, so instances built from defaults after a failure answer the
 * same way.
 */
package com.zendalia.auctionhouse.config;

import com.zendalia.auctionhouse.EchoesAuctionHouseMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

public final class AuctionHouseConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String DEFAULT_AUCTION_HOUSE_NAME = "Auction House";
	private String auctionHouseName = DEFAULT_AUCTION_HOUSE_NAME;
	private String currencySingular = "coin";
	private String currencyPlural = "coins";
	private long startingBalance = 100L;
	private boolean payCommandEnabled = true;
	private boolean playtimeRewardsEnabled = true;
	private long playtimeRewardAmount = 10L;
	private int playtimeRewardMinutes = 15;
	/**
	 * Boxed so that a JSON null can be told apart; both normalized() and the accessor treat null
	 * as enabled.
	 */
	private Boolean guildhallIntegrationEnabled = true;
	private int guildXpForListing = 5;
	private int guildXpPerSaleValue = 100;
	private int guildListingBonusEveryLevels = 3;
	private int maxGuildListingBonus = 5;

	/**
	 * Never throws on I/O or bad JSON: a missing file is created with defaults, and any read, parse
	 * or write failure logs a warning and returns defaults.
	 */
	public static AuctionHouseConfig load(Path dataDirectory) {
		Path configFile = dataDirectory.resolve("config.json");
		try {
			Files.createDirectories(dataDirectory);
			if (Files.notExists(configFile)) {
				AuctionHouseConfig config = new AuctionHouseConfig();
				// Writing the defaults means the file exists on the next load; if the write fails,
				// the catch below still returns defaults.
				config.save(configFile);
				return config;
			}

			try (Reader reader = Files.newBufferedReader(configFile)) {
				AuctionHouseConfig config = GSON.fromJson(reader, AuctionHouseConfig.class);
				// An empty file makes fromJson return null, which falls back to defaults without
				// normalizing.
				return config == null ? new AuctionHouseConfig() : config.normalized();
			}
		} catch (IOException | JsonParseException exception) {
			EchoesAuctionHouseMod.LOGGER.warn("Failed to load auction house config. Using defaults.", exception);
			return new AuctionHouseConfig();
		}
	}

	public String auctionHouseName() {
		return this.auctionHouseName;
	}

	public long startingBalance() {
		return Math.max(0L, this.startingBalance);
	}

	public boolean payCommandEnabled() {
		return this.payCommandEnabled;
	}

	public boolean playtimeRewardsEnabled() {
		// Enabled only when the flag is set and both the amount and the interval are positive; an
		// amount of 0 turns rewards off even with the flag true.
		return this.playtimeRewardsEnabled && this.playtimeRewardAmount > 0L && this.playtimeRewardMinutes > 0;
	}

	public long playtimeRewardAmount() {
		return Math.max(0L, this.playtimeRewardAmount);
	}

	public int playtimeRewardMinutes() {
		return Math.max(1, this.playtimeRewardMinutes);
	}

	public String formatMoney(long amount) {
		// Only exactly 1 takes the singular, so 0 and negative amounts use the plural; with the
		// defaults, formatMoney(0) gives "0 coins".
		String currency = amount == 1L ? cleanCurrency(this.currencySingular, "coin") : cleanCurrency(this.currencyPlural, "coins");
		return amount + " " + currency;
	}

	public boolean guildhallIntegrationEnabled() {
		return this.guildhallIntegrationEnabled == null || this.guildhallIntegrationEnabled;
	}

	public int guildXpForListing() {
		return Math.max(0, this.guildXpForListing);
	}

	public int guildXpForSale(long value) {
		int divisor = Math.max(1, this.guildXpPerSaleValue);
		// Integer division rounds down: a value of 250 with a divisor of 100 gives 2, and negative
		// values give 0.
		return (int) Math.max(0L, value / divisor);
	}

	public int guildListingBonus(int guildLevel) {
		if (guildLevel <= 0 || this.guildListingBonusEveryLevels <= 0) {
			return 0;
		}
		// Worked example: level 7, a bonus every 3 levels and a maximum of 5 gives min(5, 2) = 2;
		// level 20 is capped at 5.
		return Math.min(Math.max(0, this.maxGuildListingBonus), guildLevel / this.guildListingBonusEveryLevels);
	}

	private AuctionHouseConfig normalized() {
		this.auctionHouseName = cleanName(this.auctionHouseName);
		this.currencySingular = cleanCurrency(this.currencySingular, "coin");
		this.currencyPlural = cleanCurrency(this.currencyPlural, "coins");
		this.startingBalance = Math.max(0L, this.startingBalance);
		this.playtimeRewardAmount = Math.max(0L, this.playtimeRewardAmount);
		this.playtimeRewardMinutes = Math.max(1, this.playtimeRewardMinutes);
		if (this.guildhallIntegrationEnabled == null) {
			this.guildhallIntegrationEnabled = true;
		}
		// Non-positive values here are replaced by the field defaults rather than clamped to zero.
		this.guildXpForListing = this.guildXpForListing <= 0 ? 5 : this.guildXpForListing;
		this.guildXpPerSaleValue = this.guildXpPerSaleValue <= 0 ? 100 : this.guildXpPerSaleValue;
		this.guildListingBonusEveryLevels = this.guildListingBonusEveryLevels <= 0 ? 3 : this.guildListingBonusEveryLevels;
		this.maxGuildListingBonus = this.maxGuildListingBonus <= 0 ? 5 : this.maxGuildListingBonus;
		return this;
	}

	private void save(Path configFile) throws IOException {
		try (Writer writer = Files.newBufferedWriter(configFile)) {
			GSON.toJson(this, writer);
		}
	}

	private static String cleanName(String name) {
		if (name == null || name.isBlank()) {
			return DEFAULT_AUCTION_HOUSE_NAME;
		}
		String trimmed = name.trim();
		// Blank or null names become the default, and trimmed names longer than 48 characters keep
		// only their first 48.
		return trimmed.length() > 48 ? trimmed.substring(0, 48) : trimmed;
	}

	private static String cleanCurrency(String name, String fallback) {
		if (name == null || name.isBlank()) {
			return fallback;
		}
		String trimmed = name.trim();
		// Same rule as cleanName, but with a 24-character cap and a fallback chosen by the caller.
		return trimmed.length() > 24 ? trimmed.substring(0, 24) : trimmed;
	}
}
