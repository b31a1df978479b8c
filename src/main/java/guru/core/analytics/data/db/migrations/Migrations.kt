/*
 * Supplies the migration list passed to the database builder; the array holds no migrations.
 */
package guru.core.analytics.data.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import timber.log.Timber

private val MIGRATION_1_TO_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        Timber.d("migrate 1 to 2")
    }
}

internal val MIGRATIONS = arrayOf<Migration>()
