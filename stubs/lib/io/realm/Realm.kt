// Stand-in for Realm Java's Realm (io.realm), whose real library ships only Android native
// libraries. Each configuration name has one in-memory store shared by every instance opened with
// it. Writes need a write transaction, as in Realm, and a transaction that throws is rolled back.
// insertOrUpdate and copyToRealm(OrUpdate) keep a copy of the object given (its fields copied by
// reflection, so the model needs a no-arg constructor), matched by its @PrimaryKey field when it
// has one; queries return the stored objects.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.locks.ReentrantLock

class Realm private constructor(val configuration: RealmConfiguration) : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    private class Store {
        val lock = ReentrantLock()
        var tables = HashMap<Class<*>, MutableList<Any>>()
    }

    /**
     * Stores are shared by file name alone. Two configurations with the same name but a different
     * schemaVersion or migration therefore open the same store here, while Realm throws when one
     * file is opened with differing configurations.
     */
    private val store = synchronized(stores) { stores.getOrPut(configuration.realmFileName) { Store() } }
    private var snapshot: HashMap<Class<*>, MutableList<Any>>? = null

    val isInTransaction get() = snapshot != null

    var isClosed = false
        private set

    /**
     * No thread check is made, so an instance can be used from any thread, unlike Realm, which
     * throws when an instance is used off the thread that opened it.
     */
    fun <E : RealmModel> where(clazz: Class<E>) = RealmQuery(this, clazz)

    fun beginTransaction() {
        check(!isInTransaction) { "The Realm is already in a write transaction." }
        store.lock.lock()
        snapshot = synchronized(store) { HashMap(store.tables.mapValues { it.value.toMutableList() }) }
    }

    fun commitTransaction() {
        checkInTransaction()
        snapshot = null
        store.lock.unlock()
    }

    fun cancelTransaction() {
        checkInTransaction()
        synchronized(store) { store.tables = snapshot!! }
        snapshot = null
        store.lock.unlock()
    }

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
            commitTransaction()
        } catch (e: Throwable) {
            if (isInTransaction) cancelTransaction()
            throw e
        }
    }

    fun insertOrUpdate(obj: RealmModel) {
        put(obj, update = true)
    }

    fun insertOrUpdate(objects: Collection<RealmModel>) = objects.forEach { insertOrUpdate(it) }

    fun <E : RealmModel> copyToRealm(obj: E): E = put(obj, update = false)

    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E = put(obj, update = true)

    fun <E : RealmModel> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = objects.map { copyToRealmOrUpdate(it) }

    fun delete(clazz: Class<out RealmModel>) {
        checkInTransaction()
        synchronized(store) { store.tables.remove(clazz) }
    }

    fun deleteAll() {
        checkInTransaction()
        synchronized(store) { store.tables.clear() }
    }

    internal fun remove(objects: List<Any?>) {
        checkInTransaction()
        synchronized(store) { store.tables.values.forEach { table -> table.removeAll { o -> objects.any { it === o } } } }
    }

    /**
     * Closing only sets the flag, and later queries and writes on this instance still work, while
     * Realm throws IllegalStateException on a closed instance.
     */
    override fun close() {
        isClosed = true
    }

    internal fun <E> objects(clazz: Class<E>): List<E> = synchronized(store) {
        @Suppress("UNCHECKED_CAST")
        (store.tables[clazz]?.toList() ?: emptyList()) as List<E>
    }

    private fun <E : RealmModel> put(obj: E, update: Boolean): E {
        checkInTransaction()
        val stored = copy(obj)
        synchronized(store) {
            val table = store.tables.getOrPut(obj.javaClass) { mutableListOf() }
            val key = primaryKey(obj.javaClass)
            val index = if (key == null) -1 else table.indexOfFirst { key.get(it) == key.get(stored) }
            when {
                index < 0 -> table.add(stored)
                update -> table[index] = stored
                else -> throw IllegalArgumentException("Primary key value already exists: ${key!!.get(stored)}")
            }
        }
        // The returned object is the stored one itself, so changing its fields changes the store
        // at once, even outside a write transaction, where Realm throws on any change to a managed
        // object.
        return stored
    }

    private fun checkInTransaction() =
        check(isInTransaction) { "Cannot modify managed objects outside of a write transaction." }

    companion object {
        private val stores = HashMap<String, Store>()
        private var defaultConfiguration: RealmConfiguration? = null

        @JvmStatic
        fun init(context: Context) {
            if (defaultConfiguration == null) defaultConfiguration = RealmConfiguration.Builder().build()
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm = Realm(
            defaultConfiguration ?: throw IllegalStateException("Call `Realm.init(Context)` before calling this method.")
        )

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration) = Realm(configuration)

        internal fun fieldValue(obj: Any, name: String): Any? = fields(obj.javaClass).first { it.name == name }.get(obj)

        private fun fields(clazz: Class<*>): List<Field> = generateSequence(clazz) { it.superclass }
            .takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) }
            .onEach { it.isAccessible = true }
            .toList()

        private fun primaryKey(clazz: Class<*>) = fields(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

        private fun <E : Any> copy(obj: E): E {
            val copy = obj.javaClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            fields(obj.javaClass).forEach { f ->
                val value = f.get(obj)
                f.set(copy, if (value is RealmList<*>) RealmList<Any?>().apply { addAll(value) } else value)
            }
            return copy
        }
    }
}
