package com.dalrovia.commons.management

import android.content.Context
import app.locking.Lockable
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.persistance.PersistableItem
import com.dalrovia.commons.persistance.PersistenceManager
import com.dalrovia.commons.persistance.PersistenceStore
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds one data object per manager. The object is read back from persistence under the cache
 * name on first use, or created with createData() when nothing is stored, and every pushData()
 * stores it again. A locked manager keeps its data but stores nothing more, so an instance that
 * was replaced cannot overwrite the data of its successor.
 */
abstract class DataManager<T> : Manager, PersistableItem, Lockable {

    companion object {

        @JvmField
        val DEBUG = AtomicBoolean(false)

        @JvmField
        val VERBOSE = AtomicBoolean(false)

        /**
         * Managers initialized before any other by BaseApplication.
         */
        @JvmField
        val MANAGER_CLASSES: MutableCollection<Class<out DataManager<*>>> = CopyOnWriteArraySet()

        /**
         * Data kept when the database is terminated, e.g. on logout.
         */
        @JvmField
        val DATA_CLASSES: MutableCollection<Class<*>> = CopyOnWriteArraySet()

        @JvmField
        val INSTANCE = Config()

        @JvmField
        val DB = Database()

        @JvmField
        val lifecycle = StoreLifecycle()
    }

    /**
     * The stored data as a whole: terminate() deletes all of it except the DATA_CLASSES.
     */
    class Database internal constructor() {

        fun initialize(context: Context) {

            PersistenceStore.initialize(context)
        }

        fun terminate(): Boolean {

            val deleted = PersistenceManager.deleteAll(DATA_CLASSES)

            PersistenceStore.close()

            return deleted
        }
    }

    /**
     * Opening and closing of the store. shutdown() also empties the config cache; it reports
     * whether the store was open.
     */
    class StoreLifecycle internal constructor() {

        fun initialize(context: Context) {

            PersistenceStore.initialize(context)

            INSTANCE.enabled.set(true)
        }

        fun shutdown(): Boolean {

            INSTANCE.enabled.set(false)
            INSTANCE.values.clear()

            return PersistenceStore.close()
        }
    }

    /**
     * An in-memory key-value cache of configuration values, enabled while the store is open.
     */
    class Config internal constructor() {

        internal val enabled = AtomicBoolean(true)
        internal val values: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())

        fun isEnabled() = enabled.get()

        fun contains(key: String) = values.containsKey(key)

        fun isSet(key: String) = values[key] != null

        @Suppress("UNCHECKED_CAST")
        fun <V> get(key: String): V? = values[key] as V?

        fun <V> put(key: String, value: V): Boolean {

            if (!isEnabled()) {

                return false
            }

            values[key] = value

            return true
        }
    }

    private val locked = AtomicBoolean()

    @Volatile
    private var data: T? = null

    @Volatile
    private var application: BaseApplication? = null

    private var dataClass: Class<*>? = null

    protected abstract fun createData(): T

    protected open fun getLogTag(): String = "${javaClass.simpleName} :: ${hashCode()} ::"

    protected open fun getCacheName(): String = javaClass.name

    protected open fun isCacheEnabled(): Boolean = true

    protected open fun isPreloadEnabled(): Boolean = false

    open fun getContext(): Context = application ?: BaseApplication.takeContext()

    open fun setContext(application: BaseApplication) {

        this.application = application
    }

    /**
     * The class of the data: that of the data held or created, else the type argument the manager
     * class gives DataManager.
     */
    @Synchronized
    open fun getDataClass(): Class<*> {

        dataClass?.let { return it }

        var type: Type? = javaClass.genericSuperclass

        while (type !is ParameterizedType && type is Class<*>) {

            type = type.genericSuperclass
        }

        val argument = (type as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
        val declared = (argument as? ParameterizedType)?.rawType ?: argument

        return ((data ?: createData())?.javaClass ?: declared as? Class<*> ?: Any::class.java)
            .also { dataClass = it }
    }

    /**
     * The data, read from persistence or created on the first call.
     */
    open fun getData(): T? {

        // Held data is read without the lock: a manager method that holds it while it waits for a
        // fetch (getStoryWithDetails) must not block the fetch's own reads.
        data?.let { return it }

        synchronized(this) {

            data?.let { return it }

            val restored = restore()

            data = restored ?: createData()

            log(DEBUG, "Data ${if (restored != null) "restored" else "created"}")

            return data
        }
    }

    fun obtain(): T? = getData()

    /**
     * Replaces the data and stores it. Returns false when locked or when storing failed.
     */
    @Synchronized
    open fun pushData(value: T): Boolean {

        if (locked.get()) {

            Console.warning("${getLogTag()} Locked, data not stored")

            return false
        }

        data = value

        val saved = !isCacheEnabled() || PersistenceManager.save(getCacheName(), value as Any)

        log(VERBOSE, "Data stored: $saved")

        return saved
    }

    open fun isLoaded(): Boolean = data != null

    open fun load() {

        getData()
    }

    /**
     * Loads the data now when the manager asks for preloading.
     */
    fun preload() {

        if (isPreloadEnabled()) {

            load()
        }
    }

    /**
     * Drops the data and its stored copy; the next getData() starts from createData().
     */
    @Synchronized
    open fun reset(): Boolean {

        data = null

        val deleted = !isCacheEnabled() || PersistenceManager.delete(getCacheName())

        log(DEBUG, "Reset: $deleted")

        return deleted
    }

    override fun lock() {

        locked.set(true)
    }

    open fun unlock() {

        locked.set(false)
    }

    fun isLocked() = locked.get()

    @Suppress("UNCHECKED_CAST")
    private fun restore(): T? {

        if (!isCacheEnabled()) {

            return null
        }

        return PersistenceManager.load(getCacheName(), getDataClass()) as T?
    }

    private fun log(flag: AtomicBoolean, message: String) {

        if (flag.get()) {

            Console.log("${getLogTag()} $message")
        }
    }
}
