// Stand-in for krealmextensions (com.vicpin.krealmextensions), the Kotlin helpers over Realm: the
// members the app calls. A model class uses the configuration registered for it in RealmConfigStore,
// else Realm's default one.
package com.vicpin.krealmextensions

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmModel

object RealmConfigStore {
    private val configurations = HashMap<Class<*>, RealmConfiguration>()

    fun init(modelClass: Class<out RealmModel>, configuration: RealmConfiguration) {
        configurations[modelClass] = configuration
    }

    fun fetchConfiguration(modelClass: Class<*>): RealmConfiguration? = configurations[modelClass]
}

fun RealmConfiguration.realm(): Realm = Realm.getInstance(this)

@JvmName("realmOf")
fun realm(configuration: RealmConfiguration): Realm = configuration.realm()

/**
 * Runs [action] in a write transaction, or inside the one already open.
 */
fun Realm.transaction(action: (Realm) -> Unit) {
    if (isInTransaction) action(this) else executeTransaction { action(it) }
}

private fun realmFor(modelClass: Class<*>) = RealmConfigStore.fetchConfiguration(modelClass)?.realm() ?: Realm.getDefaultInstance()

/**
 * Deletes every stored object of this object's class.
 */
fun <T : RealmModel> T.deleteAll() = realmFor(javaClass).use { it.transaction { realm -> realm.delete(javaClass) } }

fun <T : RealmModel> T.save() = realmFor(javaClass).use { it.transaction { realm -> realm.copyToRealmOrUpdate(this) } }

fun <T : RealmModel> Collection<T>.saveAll() {
    firstOrNull()?.let { first -> realmFor(first.javaClass).use { it.transaction { realm -> realm.copyToRealmOrUpdate(this) } } }
}
