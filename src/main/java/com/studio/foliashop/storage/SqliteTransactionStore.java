/*
 * Keeps per-shop stock counts and a log of transaction ids in one SQLite file, through a single
 * JDBC connection opened by the constructor. Every method after the constructor takes the same
 * ReentrantLock before using the connection, so calls from different threads run one at a time.
 * Stock reads and writes, id lookups and inserts turn SQL failures into IllegalStateException,
 * while pruning and closing only log them. hasTransaction and recordTransaction together let a
 * caller skip a transaction id that is already stored.
 */
package com.studio.foliashop.storage;

import com.studio.foliashop.service.TransactionStore;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/** Single-file SQLite store for stock and transactions. WAL mode; ReentrantLock serialises access. */
public final class SqliteTransactionStore implements TransactionStore {

    private final Connection connection;
    /**
     * Shared by every method, including close, so the connection is never closed while another
     * statement is running on it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Logger logger;

    public SqliteTransactionStore(File dataFolder, Logger logger) throws SQLException {
        this.logger = logger;
        // mkdirs runs only when the folder is missing, and its failure is raised as SQLException
        // so the constructor reports one exception type.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            throw new SQLException("Could not create data folder: " + dataFolder);
        }
        File dbFile = new File(dataFolder, "data.db");
        try {
            // Loading the driver class registers it with DriverManager before getConnection, and a
            // missing driver surfaces as SQLException rather than ClassNotFoundException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("sqlite-jdbc driver missing from jar", e);
        }
        connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = connection.createStatement()) {
            // WAL lets readers run while a write is in progress, and busy_timeout makes SQLite
            // wait up to 5000 ms on a locked database before the statement fails.
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("PRAGMA synchronous=NORMAL");
            st.execute("PRAGMA busy_timeout=5000");
            // The composite primary key allows one row per shop and material pair, which the ON
            // CONFLICT upsert in setStock depends on.
            st.execute("CREATE TABLE IF NOT EXISTS stock ("
                    + "shop TEXT NOT NULL, "
                    + "material TEXT NOT NULL, "
                    + "stock INTEGER NOT NULL, "
                    + "PRIMARY KEY (shop, material))");
            // tx_id as primary key is what makes INSERT OR IGNORE in recordTransaction drop a
            // repeated id.
            st.execute("CREATE TABLE IF NOT EXISTS transactions ("
                    + "tx_id TEXT PRIMARY KEY, "
                    + "player TEXT NOT NULL, "
                    + "shop TEXT NOT NULL, "
                    + "material TEXT NOT NULL, "
                    + "quantity INTEGER NOT NULL, "
                    + "unit_price REAL NOT NULL, "
                    + "total REAL NOT NULL, "
                    + "type TEXT NOT NULL, "
                    + "created_at INTEGER NOT NULL)");
        } catch (SQLException e) {
            // The connection is closed before the failure leaves the constructor.
            connection.close();
            throw e;
        }
        // Each statement commits on its own, so a stock update and its transaction record are
        // separate commits rather than one atomic unit.
        connection.setAutoCommit(true);
        logger.info("[FoliaShop] SQLite store ready at " + dbFile.getAbsolutePath());
    }

    /** Returns -1 when no row exists; a failed query throws IllegalStateException. */
    @Override
    public int getStock(String shop, String material) {
        lock.lock();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT stock FROM stock WHERE shop = ? AND material = ?")) {
            ps.setString(1, shop);
            ps.setString(2, material);
            try (ResultSet rs = ps.executeQuery()) {
                // A stored stock is never negative because setStock clamps it, so -1 cannot be
                // confused with a real row.
                return rs.next() ? rs.getInt(1) : -1;
            }
        } catch (SQLException e) {
            logger.warning("[FoliaShop] getStock failed: " + e.getMessage());
            throw new IllegalStateException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setStock(String shop, String material, int stock) {
        lock.lock();
        // Inserts a new pair or overwrites the stock of the existing one, so the stored value is
        // always the last one set, not a sum.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO stock (shop, material, stock) VALUES (?, ?, ?) "
                        + "ON CONFLICT(shop, material) DO UPDATE SET stock = excluded.stock")) {
            ps.setString(1, shop);
            ps.setString(2, material);
            // Negative input is stored as zero, e.g. a stock of -3 becomes 0.
            ps.setInt(3, Math.max(0, stock));
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.warning("[FoliaShop] setStock failed: " + e.getMessage());
            throw new IllegalStateException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean hasTransaction(String txId) {
        lock.lock();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM transactions WHERE tx_id = ?")) {
            ps.setString(1, txId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logger.warning("[FoliaShop] hasTransaction failed: " + e.getMessage());
            // A failed lookup throws, so it never reads as an id that was never recorded.
            throw new IllegalStateException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void recordTransaction(String txId, String player, String shop, String material,
                                  int quantity, double unitPrice, double total, String type) {
        lock.lock();
        // A second call with an already stored txId inserts nothing and raises no error, leaving
        // the first row's fields and timestamp unchanged.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO transactions (tx_id, player, shop, material, quantity, "
                        + "unit_price, total, type, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, txId);
            ps.setString(2, player);
            ps.setString(3, shop);
            ps.setString(4, material);
            ps.setInt(5, quantity);
            ps.setDouble(6, unitPrice);
            ps.setDouble(7, total);
            ps.setString(8, type);
            // The insertion time in epoch milliseconds is what pruneOldTransactions compares
            // against its cutoff.
            ps.setLong(9, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.warning("[FoliaShop] recordTransaction failed: " + e.getMessage());
            throw new IllegalStateException(e);
        } finally {
            lock.unlock();
        }
    }

    /** Deletes transaction records created before the given epoch-millisecond cutoff. */
    public void pruneOldTransactions(long olderThanMillis) {
        lock.lock();
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM transactions WHERE created_at < ?")) {
            ps.setLong(1, olderThanMillis);
            int removed = ps.executeUpdate();
            if (removed > 0) {
                logger.info("[FoliaShop] Pruned " + removed + " old transaction records.");
            }
        } catch (SQLException e) {
            // Unlike the other queries this only logs, so a failed prune leaves all rows in place
            // and the caller carries on.
            logger.warning("[FoliaShop] pruneOldTransactions failed: " + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    public void close() {
        lock.lock();
        try {
            // The isClosed check makes a second close call do nothing.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.warning("[FoliaShop] Error closing SQLite: " + e.getMessage());
        } finally {
            lock.unlock();
        }
    }
}
