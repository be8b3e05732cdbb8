// Stand-in for Realm Java's RealmModel and RealmObject (io.realm): what a stored model is. The real
// library ships only Android native libraries, so the store behind them is the in-memory one in
// Realm.kt.
package io.realm

interface RealmModel

abstract class RealmObject : RealmModel
