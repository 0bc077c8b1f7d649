package app.proto

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteTransactionListener
import android.os.CancellationSignal
import android.util.Pair
import androidx.annotation.RequiresApi
import java.io.Closeable
import java.util.Locale

/**
 * A sqlite3 database interface.
 */
interface SqlDatabase : Closeable {
    /**
     * Compile a statement.
     *
     * @param sql sql.
     * @return the compiled statement.
     */
    fun compileStatement(sql: String): ProtoSession

    /**
     * Begin a database transaction.
     */
    fun beginTransaction()

    /**
     * Perform an insert.
     *
     * @param table               table.
     * @param conflictAlgorithm   conflict algorithm.
     * @param contentValues       content values.
     * @return insert id for the row.
     * @throws SQLException
     */
    @Throws(SQLException::class)
    fun insertWithOnConflict(
        table: String, conflictAlgorithm: Int, contentValues: ContentValues
    ): Long

    /**
     * Query the sql database.
     *
     * @param query query.
     * @return cursor.
     */
    fun query(query: ProtoEncodable): Cursor

    /**
     * Query the sql database.
     *
     * @param query           query.
     * @param cancellationSignal the signal can be used to abort the operation.
     * @return cursor.
     */
    @RequiresApi(api = 16) fun queryWithSignal(
        query: ProtoEncodable, cancellationSignal: CancellationSignal?
    ): Cursor

    /**
     * Query the sql database.
     *
     * @param query query.
     * @return results cursor.
     */
    fun rawQuery(query: String): Cursor

    /**
     * End the database transaction.
     */
    fun endTransaction()

    /**
     * Delete rows that match the where query.
     *
     * @param table       table.
     * @param whereClause where clause.
     * @param whereArgs   where args.
     * @return the number of rows deleted.
     */
    fun delete(table: String, whereClause: String?, whereArgs: Array<Any?>?): Int

    /**
     * Execute a sql query.
     *
     * @param sql  sql.
     * @param args args.
     * @throws SQLException if query fails.
     */
    @Throws(SQLException::class)
    fun execSQL(sql: String, args: Array<Any?>)

    /**
     * Mark the current transaction as successful.
     */
    fun setTransactionSuccessful()

    /**
     * Reports if the current thread holds exclusive locks in the database.
     *
     * @return true if current thread holds database-wide lock
     */
    fun isExclusiveLocked(): Boolean

    /**
     * Execute a sql query.
     *
     * @param sql sql.
     * @throws SQLException
     */
    @Throws(SQLException::class)
    fun execSQLNoArgs(sql: String)

    /**
     * Perform an update.
     *
     * @param table           table.
     * @param conflictAlgorithm the conflict algorithm.
     * @param contentValues   content values.
     * @param whereClause     where clause.
     * @param whereArgs       where args.
     * @return the number of rows updated.
     */
    fun update(
        table: String,
        conflictAlgorithm: Int,
        contentValues: ContentValues,
        whereClause: String?,
        whereArgs: Array<Any?>?
    ): Int

    /**
     * Begin a transaction with a listener.
     *
     * @param transactionListener listener to notify of the transaction.
     */
    fun beginTransactionWithListener(transactionListener: SQLiteTransactionListener)

    /**
     * Get the database version.
     *
     * @return db version.
     */
    fun getVersion(): Int

    /**
     * Check if the database is opened.
     *
     * @return true if open.
     */
    fun isOpen(): Boolean

    /**
     * Check if the database is locked.
     *
     * @return true if locked.
     */
    fun isDbLocked(): Boolean

    /**
     * Set the database locale.
     *
     * @param locale the locale.
     */
    fun setLocale(locale: Locale)

    /**
     * Check if the database is locked by the current thread.
     *
     * @return true if locked by the current thread.
     */
    fun isDbLockedByCurrentThread(): Boolean

    /**
     * Begin a non-exclusive transaction with a listener.
     *
     * @param transactionListener listener to notify of the transaction.
     */
    fun beginTransactionWithListenerNonExclusive(transactionListener: SQLiteTransactionListener)

    /**
     * Returns true if the current thread has a transaction pending.
     *
     * @return True if the current thread is in a transaction.
     */
    fun inTransaction(): Boolean

    /**
     * Returns true if the database is opened as read only.
     *
     * @return True if database is opened as read only.
     */
    fun isReadOnly(): Boolean

    /**
     * Returns the path to the database file.
     *
     * @return The path to the database file.
     */
    fun getPath(): String?

    /**
     * Sets the page size.
     *
     * @param numBytes The number of bytes in a page.
     * @return The new page size.
     */
    fun setPageSize(numBytes: Long): Long

    /**
     * Sets the maximum size of the prepared-statement cache.
     *
     * @param cacheSize The desired size of the cache.
     */
    fun setMaxSqlCacheSize(cacheSize: Int)

    /**
     * Sets the maximum size the database will grow to.
     *
     * @param numBytes The maximum database size, in bytes.
     */
    fun setMaximumSize(numBytes: Long)

    /**
     * Returns a list of attached databases
     *
     * @return Attached databases list, or null
     */
    fun getAttachedDbs(): List<Pair<String, String>>?

    /**
     * Returns true if the client should yield the database.
     *
     * @param sleepAfterYieldDelayMillis delay after yielding, in milliseconds.
     *
     * @return True if the client should yield now.
     */
    fun shouldYield(sleepAfterYieldDelayMillis: Long): Boolean

    /**
     * Yields the database connection.
     */
    fun yieldIfContended()

    /**
     * Set whether write-ahead logging is enabled.
     */
    @RequiresApi(api = 16) fun setWriteAheadLoggingEnabled(enabled: Boolean)

    /**
     * Enable write-ahead logging.
     */
    @RequiresApi(api = 16)
    fun enableWriteAheadLogging()

    /**
     * Check if the cache is enabled for the given index.
     *
     * @param index The index to check.
     */
    fun isCacheEnabled(index: Int): Boolean

    /**
     * Check if write ahead logging is enabled.
     *
     * @return True if WAL is enabled.
     */
    @RequiresApi(api = 16) fun isWriteAheadLoggingEnabled(): Boolean

    /**
     * Whether [execSQLWithArgs] is supported; false unless overridden.
     */
    fun isExecSQLWithArgsSupported(): Boolean {
        // Callers check this before calling execSQLWithArgs. It returns false by default because
        // the default execSQLWithArgs throws.
        return false
    }

    /**
     * Execute a sql query. Unsupported unless overridden.
     *
     * @param sql  sql.
     * @param args args.
     */
    fun execSQLWithArgs(sql: String, @SuppressLint("ArrayReturn") args: Array<Any>?) {
        // An implementation that overrides this should also make isExecSQLWithArgsSupported return
        // true, or callers that check it will not use this method.
        throw UnsupportedOperationException()
    }

    /**
     * Run a raw query with args.
     *
     * @param sql       sql.
     * @param selection selection args.
     * @return cursor.
     */
    fun rawQueryWithArgs(sql: String, selection: Array<out Any?>): Cursor

    /**
     * Returns the maximum size the database may grow to.
     *
     * @return the maximum size the database may grow to
     */
    fun getMaximumSize(): Long

    /**
     * Returns the current database page size, in bytes.
     *
     * @return the database page size, in bytes
     */
    fun getPageSize(): Long

    /**
     * Sets the database version.
     *
     * @param version the new database version
     */
    fun setVersion(version: Int)

    /**
     * Check if the database is locked by other threads.
     *
     * @return true if locked by other threads
     */
    fun isDbLockedByOtherThreads(): Boolean
}
