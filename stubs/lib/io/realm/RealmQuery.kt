// Stand-in for Realm Java's RealmQuery, RealmResults and Sort (io.realm): filters, sorts and deletes the
// objects of one model class in the in-memory store, reading fields by reflection.
package io.realm

enum class Sort { ASCENDING, DESCENDING }

class RealmQuery<E : RealmModel> internal constructor(private val realm: Realm, private val clazz: Class<E>) {

    private val conditions = mutableListOf<(Any) -> Boolean>()
    private var sortField: String? = null
    private var sortOrder = Sort.ASCENDING

    fun equalTo(fieldName: String, value: String?) = where(fieldName, value)

    fun equalTo(fieldName: String, value: Int?) = where(fieldName, value)

    fun equalTo(fieldName: String, value: Long?) = where(fieldName, value)

    fun equalTo(fieldName: String, value: Boolean?) = where(fieldName, value)

    fun between(fieldName: String, from: Long, to: Long) = apply {
        conditions.add { o -> (Realm.fieldValue(o, fieldName) as Number?)?.toLong()?.let { it in from..to } == true }
    }

    fun sort(fieldName: String, sortOrder: Sort = Sort.ASCENDING) = apply {
        sortField = fieldName
        this.sortOrder = sortOrder
    }

    fun findAll(): RealmResults<E> {
        var found = realm.objects(clazz).filter { o -> conditions.all { it(o) } }
        sortField?.let { field ->
            @Suppress("UNCHECKED_CAST")
            val key = { o: E -> Realm.fieldValue(o, field) as Comparable<Any>? }
            found = if (sortOrder == Sort.ASCENDING) found.sortedWith(compareBy(key)) else found.sortedWith(compareByDescending(key))
        }
        return RealmResults(found, realm)
    }

    fun findFirst(): E? = findAll().firstOrNull()

    private fun where(fieldName: String, value: Any?) = apply {
        conditions.add { o -> same(Realm.fieldValue(o, fieldName), value) }
    }

    // Numbers match by value, so an Int argument finds a Long field as it does in Realm.
    private fun same(a: Any?, b: Any?) =
        if (a is Number && b is Number && a !is Double && b !is Double) a.toLong() == b.toLong() else a == b
}

class RealmResults<E> internal constructor(private val items: List<E>, private val realm: Realm) : AbstractList<E>() {
    override val size get() = items.size
    override fun get(index: Int) = items[index]

    /**
     * Removes these objects from the store, in a write transaction; false when there were none.
     */
    fun deleteAllFromRealm(): Boolean {
        realm.remove(items)
        return items.isNotEmpty()
    }
}
