// Stand-in for Realm Java's @PrimaryKey (io.realm.annotations): marks the field that
// insertOrUpdate and copyToRealmOrUpdate match stored objects by.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
