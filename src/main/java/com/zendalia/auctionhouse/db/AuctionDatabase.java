/*
 * Stores auction listings, claimable items and player balances in a SQLite file inside the data
 * directory. Each public method queues its work on one daemon thread and returns a
 * CompletableFuture, so every use of the single shared Connection runs one task at a time, in
 * submission order. initialize() must finish first, because it opens the connection and creates
 * the tables. SQL failures are wrapped in IllegalStateException, which completes the returned
 * future exceptionally. Balance changes run through transaction() and first create the player's
 * row with the starting balance. close() queues the connection close behind any pending work.
 */
package com.zendalia.auctionhouse.db;

import com.zendalia.auctionhouse.auction.AuctionListing;
import com.zendalia.auctionhouse.auction.AuctionStatus;
import com.zendalia.auctionhouse.auction.ClaimRecord;
import com.zendalia.auctionhouse.economy.BalanceEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AuctionDatabase implements AutoCloseable {
	/**
	 * One worker thread means no locking is needed around the connection. It is a daemon thread,
	 * so it does not keep the JVM alive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "EchoesAuctionHouse-SQLite");
		thread.setDaemon(true);
		return thread;
	});
	private final Path databaseFile;
	/**
	 * Null until the initialize task runs; it is only read and written inside executor tasks, all
	 * on the same thread.
	 */
	private Connection connection;

	public AuctionDatabase(Path dataDirectory) {
		this.databaseFile = dataDirectory.resolve("auctionhouse.sqlite");
	}

	public CompletableFuture<Void> initialize() {
		return this.run(() -> {
			try {
				Files.createDirectories(this.databaseFile.getParent());
				// The SQLite JDBC driver creates the file if it is missing. Autocommit is left on,
				// so every statement outside transaction() commits on its own.
				this.connection = DriverManager.getConnection("jdbc:sqlite:" + this.databaseFile);
				this.connection.setAutoCommit(true);

				try (Statement statement = this.connection.createStatement()) {
					// IF NOT EXISTS makes this safe to run on every start, and existing rows are
					// kept.
					statement.executeUpdate("""
						CREATE TABLE IF NOT EXISTS listings (
						    id INTEGER PRIMARY KEY AUTOINCREMENT,
						    seller_uuid TEXT NOT NULL,
						    seller_name TEXT NOT NULL,
						    item_data TEXT NOT NULL,
						    created_at INTEGER NOT NULL,
						    expires_at INTEGER NOT NULL,
						    buyout_price INTEGER NOT NULL,
						    min_bid INTEGER NOT NULL,
						    highest_bid INTEGER NOT NULL DEFAULT 0,
						    highest_bidder_uuid TEXT,
						    highest_bidder_name TEXT,
						    status TEXT NOT NULL
						)
						""");
					// Serves the status-filtered queries and the expiry scan, which filter on
					// status and then expires_at.
					statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_listings_status_expires ON listings(status, expires_at)");
					statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_listings_seller ON listings(seller_uuid, status)");
					statement.executeUpdate("""
						CREATE TABLE IF NOT EXISTS claims (
						    id INTEGER PRIMARY KEY AUTOINCREMENT,
						    owner_uuid TEXT NOT NULL,
						    owner_name TEXT NOT NULL,
						    item_data TEXT NOT NULL,
						    reason TEXT NOT NULL,
						    created_at INTEGER NOT NULL
						)
						""");
					statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_claims_owner ON claims(owner_uuid)");
					statement.executeUpdate("""
						CREATE TABLE IF NOT EXISTS balances (
						    player_uuid TEXT PRIMARY KEY,
						    player_name TEXT NOT NULL,
						    balance INTEGER NOT NULL
						)
						""");
				}
			} catch (SQLException | IOException exception) {
				throw new IllegalStateException("Failed to initialize auction database", exception);
			}
		});
	}

	public CompletableFuture<Long> insertListing(UUID sellerUuid, String sellerName, String itemData, long createdAt, long expiresAt, long buyoutPrice, long minBid) {
		return this.supply(() -> {
			try (PreparedStatement statement = this.connection.prepareStatement("""
				INSERT INTO listings (seller_uuid, seller_name, item_data, created_at, expires_at, buyout_price, min_bid, status)
				VALUES (?, ?, ?, ?, ?, ?, ?, ?)
				""", Statement.RETURN_GENERATED_KEYS)) {
				statement.setString(1, sellerUuid.toString());
				statement.setString(2, sellerName);
				statement.setString(3, itemData);
				statement.setLong(4, createdAt);
				statement.setLong(5, expiresAt);
				statement.setLong(6, buyoutPrice);
				statement.setLong(7, minBid);
				// New listings always start ACTIVE; highest_bid takes its column default of 0 and
				// there is no bidder.
				statement.setString(8, AuctionStatus.ACTIVE.name());
				statement.executeUpdate();
				try (ResultSet keys = statement.getGeneratedKeys()) {
					if (keys.next()) {
						return keys.getLong(1);
					}
				}
				// Reached only if the driver returned no generated-key row.
				throw new SQLException("Listing insert did not return an id");
			} catch (SQLException exception) {
				throw new IllegalStateException(exception);
			}
		});
	}

	public CompletableFuture<List<AuctionListing>> activeListings(int offset, int limit) {
		// Newest first by id. For example, an offset of 20 with a limit of 10 returns the 21st to
		// 30th newest active listings.
		return this.supply(() -> this.queryListings("""
			SELECT * FROM listings
			WHERE status = ?
			ORDER BY id DESC
			LIMIT ? OFFSET ?
			""", statement -> {
			statement.setString(1, AuctionStatus.ACTIVE.name());
			statement.setInt(2, limit);
			statement.setInt(3, offset);
		}));
	}

	public CompletableFuture<Optional<AuctionListing>> listing(long id) {
		return this.supply(() -> {
			List<AuctionListing> listings = this.queryListings("SELECT * FROM listings WHERE id = ?", statement -> statement.setLong(1, id));
			return listings.stream().findFirst();
		});
	}

	public CompletableFuture<Integer> activeListingCount(UUID sellerUuid) {
		return this.supply(() -> {
			try (PreparedStatement statement = this.connection.prepareStatement("SELECT COUNT(*) FROM listings WHERE seller_uuid = ? AND status = ?")) {
				statement.setString(1, sellerUuid.toString());
				statement.setString(2, AuctionStatus.ACTIVE.name());
				try (ResultSet resultSet = statement.executeQuery()) {
					// COUNT(*) always yields one row; the 0 only covers an empty result set.
					return resultSet.next() ? resultSet.getInt(1) : 0;
				}
			} catch (SQLException exception) {
				throw new IllegalStateException(exception);
			}
		});
	}

	public CompletableFuture<Void> updateBid(long id, UUID bidderUuid, String bidderName, long amount) {
		return this.run(() -> {
			// The amount is stored as given; no comparison with the current bid happens here. The
			// status condition means a listing that has left ACTIVE is left unchanged, and no
			// error is raised.
			try (PreparedStatement statement = this.connection.prepareStatement("""
				UPDATE listings SET highest_bid = ?, highest_bidder_uuid = ?, highest_bidder_name = ?
				WHERE id = ? AND status = ?
				""")) {
				statement.setLong(1, amount);
				statement.setString(2, bidderUuid.toString());
				statement.setString(3, bidderName);
				statement.setLong(4, id);
				statement.setString(5, AuctionStatus.ACTIVE.name());
				statement.executeUpdate();
			} catch (SQLException exception) {
				throw new IllegalStateException(exception);
			}
		});
	}

	public CompletableFuture<Void> updateStatus(long id, AuctionStatus status) {
		return this.run(() -> {
			// Sets the status whatever the current one is.
			try (PreparedStatement statement = this.connection.prepareStatement("UPDATE listings SET status = ? WHERE id = ?")) {
				statement.setString(1, status.name());
				statement.setLong(2, id);
				statement.executeUpdate();
			} catch (SQLException exception) {
				throw new IllegalStateException(exception);
			}
		});
	}

	public CompletableFuture<List<AuctionListing>> expireDue(long now) {
		return this.supply(() -> {
			// The select and the update run in one task on the single thread, so no other queued
			// operation can touch listings between them.
			List<AuctionListing> due = this.queryListings("SELECT * FROM listings WHERE status = ? AND expires_at <= ?", query -> {
				query.setString(1, AuctionStatus.ACTIVE.name());
				query.setLong(2, now);
			});
			try (PreparedStatement statement = this.connection.prepareStatement("UPDATE listings SET status = ? WHERE id = ?")) {
				for (AuctionListing listing : due) {
					statement.setString(1, AuctionStatus.EXPIRED.name());
					statement.setLong(2, listing.id());
					statement.addBatch();
				}
				// With no due listings the batch is empty and nothing is updated.
				statement.executeBatch();
			} catch (SQLException exception) {
				throw new IllegalStateException(exception);
			}
			// The returned listings still carry the ACTIVE status they had when they were read.
			return due;
		});
	}

	public CompletableFuture<Void> addClaim(UUID ownerUuid, String ownerName, String itemData, String reason) {
		return this.run(() -> {
			try (PreparedStatement statement = this.connection.prepareStatement("""
				INSERT INTO claims (owner_uuid, owner_name, item_data, reason, created_at)
				VALUES (?, ?, ?, ?, ?)
				""")) {
				statement.setString(1, ownerUuid.toString());
				statement.setString(2, ownerName);
				statement.setString(3, itemData);
				statement.setString(4, reason);
				// Uses the time when the task runs on the database thread, not when addClaim was
				// called.
				statement.setLong(5, System.currentTimeMillis());
				statement.executeUpdate();
			} catch (SQLException exception) {
				throw new IllegalStateException(exception);
			}
		});
	}

	public CompletableFuture<List<ClaimRecord>> claims(UUID ownerUuid, int offset, int limit) {
		return this.supply(() -> {
			List<ClaimRecord> claims = new ArrayList<>();
			// Oldest claims first, so a claimant works through them in insertion order.
			try (PreparedStatement statement = this.connection.prepareStatement("SELECT * FROM claims WHERE owner_uuid = ? ORDER BY id ASC LIMIT ? OFFSET ?")) {
				statement.setString(1, ownerUuid.toString());
				statement.setInt(2, limit);
				statement.setInt(3, offset);
				try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						claims.add(new ClaimRecord(
							resultSet.getLong("id"),
							UUID.fromString(resultSet.getString("owner_uuid")),
							resultSet.getString("owner_name"),
							resultSet.getString("item_data"),
							resultSet.getString("reason"),
							resultSet.getLong("created_at")
						));
					}
				}
				return claims;
			} catch (SQLException exception) {
				throw new IllegalStateException(exception);
			}
		});
	}

	public CompletableFuture<Void> deleteClaim(long id, UUID ownerUuid) {
		return this.run(() -> {
			// The owner condition means an id that belongs to another player deletes nothing.
			try (PreparedStatement statement = this.connection.prepareStatement("DELETE FROM claims WHERE id = ? AND owner_uuid = ?")) {
				statement.setLong(1, id);
				statement.setString(2, ownerUuid.toString());
				statement.executeUpdate();
			} catch (SQLException exception) {
				throw new IllegalStateException(exception);
			}
		});
	}

	public CompletableFuture<Long> balance(UUID playerUuid, String playerName, long startingBalance) {
		return this.supply(() -> {
			try {
				// Merely reading a balance creates the row for a new player, funded with
				// startingBalance.
				this.ensureBalanceRow(playerUuid, playerName, startingBalance);
				return this.balanceNow(playerUuid);
			} catch (SQLException exception) {
				throw new IllegalStateException(exception);
			}
		});
	}

	public CompletableFuture<Boolean> withdraw(UUID playerUuid, String playerName, long amount, long startingBalance) {
		return this.supply(() -> this.transaction(connection -> {
			this.ensureBalanceRow(playerUuid, playerName, startingBalance);
			long balance = this.balanceNow(playerUuid);
			// For example, a balance of 100 and an amount of 150 returns false; the transaction
			// still commits, but only the row insert, if there was one.
			if (balance < amount) {
				return false;
			}
			this.writeBalance(playerUuid, playerName, balance - amount);
			return true;
		}));
	}

	public CompletableFuture<Void> deposit(UUID playerUuid, String playerName, long amount, long startingBalance) {
		return this.run(() -> this.transaction(connection -> {
			this.ensureBalanceRow(playerUuid, playerName, startingBalance);
			this.writeBalance(playerUuid, playerName, this.balanceNow(playerUuid) + amount);
			return null;
		}));
	}

	public CompletableFuture<Boolean> transfer(UUID fromUuid, String fromName, UUID toUuid, String toName, long amount, long startingBalance) {
		return this.supply(() -> this.transaction(connection -> {
			this.ensureBalanceRow(fromUuid, fromName, startingBalance);
			this.ensureBalanceRow(toUuid, toName, startingBalance);
			long fromBalance = this.balanceNow(fromUuid);
			if (fromBalance < amount) {
				return false;
			}
			this.writeBalance(fromUuid, fromName, fromBalance - amount);
			// The receiver's balance is read after the sender's write, inside the same
			// transaction.
			this.writeBalance(toUuid, toName, this.balanceNow(toUuid) + amount);
			return true;
		}));
	}

	public CompletableFuture<Boolean> transferTaxed(UUID fromUuid, String fromName, UUID toUuid, String toName, long amount, long tax, long startingBalance) {
		// Checked before anything is queued: a non-positive amount, a tax below 0 or above the
		// amount, or a transfer to oneself completes as false with no database work.
		if (amount <= 0L || tax < 0L || tax > amount || fromUuid.equals(toUuid)) {
			return CompletableFuture.completedFuture(false);
		}

		return this.supply(() -> this.transaction(connection -> {
			this.ensureBalanceRow(fromUuid, fromName, startingBalance);
			this.ensureBalanceRow(toUuid, toName, startingBalance);
			long fromBalance = this.balanceNow(fromUuid);
			if (fromBalance < amount) {
				return false;
			}
			this.writeBalance(fromUuid, fromName, fromBalance - amount);
			// The receiver gets the amount minus the tax. For example, amount 1000 and tax 50
			// debits 1000 and credits 950, and the 50 is credited to no one.
			this.writeBalance(toUuid, toName, this.balanceNow(toUuid) + (amount - tax));
			return true;
		}));
	}

	public CompletableFuture<Void> setBalance(UUID playerUuid, String playerName, long amount) {
		return this.run(() -> this.transaction(connection -> {
			// Creates the row with 0 so the following UPDATE has a row to hit; negative amounts
			// are stored as 0.
			this.ensureBalanceRow(playerUuid, playerName, 0L);
			this.writeBalance(playerUuid, playerName, Math.max(0L, amount));
			return null;
		}));
	}

	public CompletableFuture<List<BalanceEntry>> topBalances(int limit) {
		return this.supply(() -> {
			List<BalanceEntry> entries = new ArrayList<>();
			try (PreparedStatement statement = this.connection.prepareStatement("SELECT player_uuid, player_name, balance FROM balances ORDER BY balance DESC LIMIT ?")) {
				// Limits below 1 are raised to 1.
				statement.setInt(1, Math.max(1, limit));
				try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						entries.add(new BalanceEntry(
							UUID.fromString(resultSet.getString("player_uuid")),
							resultSet.getString("player_name"),
							resultSet.getLong("balance")
						));
					}
				}
				return entries;
			} catch (SQLException exception) {
				throw new IllegalStateException(exception);
			}
		});
	}

	private void ensureBalanceRow(UUID playerUuid, String playerName, long startingBalance) throws SQLException {
		// INSERT OR IGNORE leaves an existing row's name and balance untouched; only new rows get
		// the starting balance, clamped to at least 0.
		try (PreparedStatement statement = this.connection.prepareStatement("INSERT OR IGNORE INTO balances (player_uuid, player_name, balance) VALUES (?, ?, ?)")) {
			statement.setString(1, playerUuid.toString());
			statement.setString(2, playerName);
			statement.setLong(3, Math.max(0L, startingBalance));
			statement.executeUpdate();
		}
	}

	private long balanceNow(UUID playerUuid) throws SQLException {
		try (PreparedStatement statement = this.connection.prepareStatement("SELECT balance FROM balances WHERE player_uuid = ?")) {
			statement.setString(1, playerUuid.toString());
			try (ResultSet resultSet = statement.executeQuery()) {
				// A player with no row reads as 0.
				return resultSet.next() ? resultSet.getLong(1) : 0L;
			}
		}
	}

	private void writeBalance(UUID playerUuid, String playerName, long balance) throws SQLException {
		// Also refreshes the stored player name on each write.
		try (PreparedStatement statement = this.connection.prepareStatement("UPDATE balances SET player_name = ?, balance = ? WHERE player_uuid = ?")) {
			statement.setString(1, playerName);
			statement.setLong(2, balance);
			statement.setString(3, playerUuid.toString());
			statement.executeUpdate();
		}
	}

	/**
	 * Turns autocommit off, runs the work, then commits. Any exception rolls back and is rethrown
	 * wrapped, and finally restores autocommit for the plain statements of other methods. The work
	 * lambdas use this.connection, which is the same object passed to them.
	 */
	private <T> T transaction(SqlWork<T> work) {
		try {
			this.connection.setAutoCommit(false);
			T result = work.apply(this.connection);
			this.connection.commit();
			return result;
		} catch (Exception exception) {
			try {
				// A rollback failure is swallowed so that the original exception is the one
				// rethrown.
				this.connection.rollback();
			} catch (SQLException ignored) {
			}
			throw new IllegalStateException(exception);
		} finally {
			try {
				this.connection.setAutoCommit(true);
			} catch (SQLException ignored) {
			}
		}
	}

	private List<AuctionListing> queryListings(String sql, SqlBinder binder) {
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			binder.bind(statement);
			try (ResultSet resultSet = statement.executeQuery()) {
				List<AuctionListing> listings = new ArrayList<>();
				while (resultSet.next()) {
					listings.add(this.readListing(resultSet));
				}
				return listings;
			}
		} catch (SQLException exception) {
			throw new IllegalStateException(exception);
		}
	}

	private AuctionListing readListing(ResultSet resultSet) throws SQLException {
		String bidderUuid = resultSet.getString("highest_bidder_uuid");
		// AuctionStatus.valueOf throws IllegalArgumentException for status text that is not an
		// enum constant; highest_bidder_uuid may be null before the first bid.
		return new AuctionListing(
			resultSet.getLong("id"),
			UUID.fromString(resultSet.getString("seller_uuid")),
			resultSet.getString("seller_name"),
			resultSet.getString("item_data"),
			resultSet.getLong("created_at"),
			resultSet.getLong("expires_at"),
			resultSet.getLong("buyout_price"),
			resultSet.getLong("min_bid"),
			resultSet.getLong("highest_bid"),
			bidderUuid == null ? null : UUID.fromString(bidderUuid),
			resultSet.getString("highest_bidder_name"),
			AuctionStatus.valueOf(resultSet.getString("status"))
		);
	}

	/**
	 * Checked exceptions become IllegalStateException. Callers using join() see it wrapped in a
	 * CompletionException.
	 */
	private CompletableFuture<Void> run(CheckedRunnable runnable) {
		return CompletableFuture.runAsync(() -> {
			try {
				runnable.run();
			} catch (Exception exception) {
				throw new IllegalStateException(exception);
			}
		}, this.executor);
	}

	private <T> CompletableFuture<T> supply(CheckedSupplier<T> supplier) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return supplier.get();
			} catch (Exception exception) {
				throw new IllegalStateException(exception);
			}
		}, this.executor);
	}

	@Override
	public void close() {
		// Close the connection on the database thread so it runs after queued work.
		this.executor.submit(() -> {
			try {
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (SQLException ignored) {
			}
		});
		// Lets queued tasks, including the close task above, finish without waiting for them.
		// After this, runAsync and supplyAsync calls throw RejectedExecutionException immediately.
		this.executor.shutdown();
	}

	@FunctionalInterface
	private interface CheckedRunnable {
		void run() throws Exception;
	}

	@FunctionalInterface
	private interface CheckedSupplier<T> {
		T get() throws Exception;
	}

	@FunctionalInterface
	private interface SqlBinder {
		/**
		 * Sets the statement's parameters before queryListings executes it.
		 */
		void bind(PreparedStatement statement) throws SQLException;
	}

	@FunctionalInterface
	private interface SqlWork<T> {
		/**
		 * Receives the connection while autocommit is off; returning normally commits and throwing
		 * rolls back.
		 */
		T apply(Connection connection) throws Exception;
	}
}
