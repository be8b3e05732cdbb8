// Stand-in for Realm Java's RealmList (io.realm): a list field of a stored model. Here a plain
// list, so Gson can fill it like any other collection.
package io.realm

class RealmList<E> : ArrayList<E>()
