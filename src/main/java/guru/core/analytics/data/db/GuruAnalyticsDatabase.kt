/*
 * Keeps one Room database for stored events per process. initialize builds it once from the
 * application context, with the registered migrations and a logging callback, and getInstance
 * returns it after that.
 */
package guru.core.analytics.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import guru.core.analytics.data.db.dao.EventDao
import guru.core.analytics.data.db.migrations.MIGRATIONS
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.utils.Converters
import java.lang.ref.SoftReference
import timber.log.Timber

@Database(entities = [EventEntity::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
internal abstract class GuruAnalyticsDatabase : RoomDatabase() {

    abstract fun eventDao(): EventDao

    companion object {
        private const val dbName = "guru_analytics"
        /**
         * Assigned only inside initialize, so reading context before that throws.
         */
        private lateinit var appContext: SoftReference<Context>

        @Volatile
        private var INSTANCE: GuruAnalyticsDatabase? = null

        /**
         * Throws NullPointerException if initialize has not run yet.
         */
        fun getInstance() = INSTANCE!!

        @Synchronized
        fun initialize(context: Context) {
            // Together with @Synchronized, this check means repeated calls keep the first database
            // and ignore later contexts.
            if (INSTANCE == null) {
                // Stores the application context, not the one passed in, so an activity passed
                // here is not held.
                appContext = SoftReference(context.applicationContext)
                INSTANCE = newInstance()
            }
        }
        private val context: Context
            get() = appContext.get()!!

        private fun newInstance(): GuruAnalyticsDatabase = Room.databaseBuilder(
            context, GuruAnalyticsDatabase::class.java, dbName
        ).addMigrations(*MIGRATIONS).addCallback(object : Callback() {

            override fun onCreate(db: SupportSQLiteDatabase) {
                Timber.d("database onCreate")
                super.onCreate(db)
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                Timber.d("database onOpen")
                super.onOpen(db)
            }
        }).build()
    }
}
