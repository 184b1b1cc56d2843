// Stand-in for DataStore's migration initializer (a suspend function over its InitializerApi),
// named by the decompiled fragment app.support.ServiceUtils.
package app.migration

fun interface DataInitializer {
    suspend fun update(step: MigrationStep)
}
