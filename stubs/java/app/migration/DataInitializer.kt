// Stand-in for DataStore's migration initializer (a suspend function over its InitializerApi),
// used by app.support.ServiceUtils.
package app.migration

fun interface DataInitializer {
    suspend fun update(step: MigrationStep)
}
