package com.soldara.ifapmobile.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;

/**
 * Database class used to configure the sqlite version upgrades
 */
public final class DatabaseMigrations {
    public static final DatabaseMigrations INSTANCE = new DatabaseMigrations();
    /**
     * The only migration; its target version 2 must equal the version in AppDatabase_Impl.
     */
    private static final Migration migration12 = new Migration(1, 2) {

        /**
         * Method to upgrade the database from version one to version two.
         * Created a new image table with the added columns, migrated the existing data and
         * dropped the old table. Also created the geometry table.
         *
         * @param database supportSqliteDatabase database
         */
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Intrinsics.checkNotNullParameter(database, "database");
            database.execSQL("CREATE TABLE IF NOT EXISTS `geometry_table` (`geometry_id` INTEGER PRIMARY KEY AUTOINCREMENT, `geometry_timestamp` TEXT NOT NULL, `geometry_name` TEXT NOT NULL, `geometry_comment` TEXT NOT NULL, `geometry_type` TEXT NOT NULL, `geometry_state` TEXT NOT NULL, `geometry_points` TEXT NOT NULL)");
            // The image table is rebuilt rather than altered because the new columns are NOT NULL
            // without a default; its definition must match AppDatabase_Impl exactly.
            database.execSQL("CREATE TABLE IF NOT EXISTS `image_table_new` (`image_id` INTEGER PRIMARY KEY AUTOINCREMENT, `image_timestamp` TEXT NOT NULL, `image_src` TEXT NOT NULL, `image_state` TEXT NOT NULL, `scope` INTEGER NOT NULL, `note` TEXT NOT NULL, `timestamp_note` TEXT NOT NULL, `relation_item_number` TEXT NOT NULL, `image_checksum` TEXT NOT NULL, `image_serverId` INTEGER NOT NULL)");
            // Old rows keep id, timestamp, source, state, checksum and server id; scope becomes 0
            // and note, timestamp_note and relation_item_number become ''.
            database.execSQL("INSERT INTO `image_table_new` (`image_id`, `image_timestamp`, `image_src`, `image_state`, `scope`, `note`, `timestamp_note`, `relation_item_number`, `image_checksum`, `image_serverId`) SELECT `image_id`, `image_timestamp`, `image_src`, `image_state`, 0, '', '', '', `image_checksum`, `image_serverId` FROM `image_table`");
            // Dropped only after the copy, with the rename last, so no row is lost in between.
            database.execSQL("DROP TABLE `image_table`");
            database.execSQL("ALTER TABLE `image_table_new` RENAME TO `image_table`");
        }
    };

    private DatabaseMigrations() {
    }

    public final Migration getMigration() {
        return migration12;
    }
}
