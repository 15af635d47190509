/*
 * Concrete Room database behind AppDatabase, wiring image_table and geometry_table at schema
 * version 2. createOpenHelper supplies the steps Room runs when the file is created, opened,
 * migrated or checked. The DAO getters lazily create one DAO object each and share it afterwards,
 * and clearAllTables empties both tables in one transaction.
 */
package com.soldara.ifapmobile.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so a DAO published by one thread under the lock is seen fully built by threads
     * taking the unlocked fast path in the getters.
     */
    private volatile ImageDao imageDao;
    private volatile GeometryDao geometryDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty, meaning no shadow tables and no views, so invalidation is tracked
        // only on the two listed tables.
        HashMap<String, String> hashMap = new HashMap<>(0);
        HashMap<String, Set<String>> hashMap2 = new HashMap<>(0);
        return new InvalidationTracker(this, hashMap, hashMap2, "image_table", "geometry_table");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 2 has to match the end of the registered 1-to-2 migration. Room compares it with
        // the version stored in the file to decide whether to create, migrate or just open.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // These CREATE statements must match the columns checked in onValidateSchema and the table built
                // by DatabaseMigrations, or onValidateSchema reports a mismatch.
                db.execSQL("CREATE TABLE IF NOT EXISTS `image_table` (`image_id` INTEGER PRIMARY KEY AUTOINCREMENT, `image_timestamp` TEXT NOT NULL, `image_src` TEXT NOT NULL, `image_state` TEXT NOT NULL, `scope` INTEGER NOT NULL, `note` TEXT NOT NULL, `timestamp_note` TEXT NOT NULL, `relation_item_number` TEXT NOT NULL, `image_checksum` TEXT NOT NULL, `image_serverId` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `geometry_table` (`geometry_id` INTEGER PRIMARY KEY AUTOINCREMENT, `geometry_timestamp` TEXT NOT NULL, `geometry_name` TEXT NOT NULL, `geometry_comment` TEXT NOT NULL, `geometry_type` TEXT NOT NULL, `geometry_state` TEXT NOT NULL, `geometry_points` TEXT NOT NULL)");
                // Creates Room's bookkeeping table and stores the identity hash. That hash is the
                // same first string passed to RoomOpenHelper below, and the stored value is what
                // later opens compare against.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd044356e92cbf3b7ec5d6f550c54cba4')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Drops both tables, then notifies registered callbacks; a null mCallbacks skips the
                // loop.
                db.execSQL("DROP TABLE IF EXISTS `image_table`");
                db.execSQL("DROP TABLE IF EXISTS `geometry_table`");
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
                    }
                }
            }

            // Runs only for a newly created file, after createAllTables, and forwards to each
            // registered callback.
            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is assigned first so it is already set when internalInitInvalidationTracker and the callbacks run.
                AppDatabase_Impl.this.mDatabase = db;
                // Sets up Room's change tracking on this connection, so LiveData queries such as
                // GeometryDao.observeAll learn about writes.
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
                // Removes any Room full-text-search sync triggers after a migration finishes.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Expected image_table columns. The Column arguments are name, SQL type, not-null
                // flag, primary key position, default value and creation source. image_id is the
                // only nullable column and holds primary key position 1.
                HashMap hashMap = new HashMap(10);
                hashMap.put("image_id", new TableInfo.Column("image_id", "INTEGER", false, 1, null, 1));
                hashMap.put("image_timestamp", new TableInfo.Column("image_timestamp", "TEXT", true, 0, null, 1));
                hashMap.put("image_src", new TableInfo.Column("image_src", "TEXT", true, 0, null, 1));
                hashMap.put("image_state", new TableInfo.Column("image_state", "TEXT", true, 0, null, 1));
                hashMap.put("scope", new TableInfo.Column("scope", "INTEGER", true, 0, null, 1));
                hashMap.put("note", new TableInfo.Column("note", "TEXT", true, 0, null, 1));
                hashMap.put("timestamp_note", new TableInfo.Column("timestamp_note", "TEXT", true, 0, null, 1));
                hashMap.put("relation_item_number", new TableInfo.Column("relation_item_number", "TEXT", true, 0, null, 1));
                hashMap.put("image_checksum", new TableInfo.Column("image_checksum", "TEXT", true, 0, null, 1));
                hashMap.put("image_serverId", new TableInfo.Column("image_serverId", "INTEGER", true, 0, null, 1));
                TableInfo imageTable = new TableInfo("image_table", hashMap, new HashSet(0), new HashSet(0));
                TableInfo existingImageTable = TableInfo.read(db, "image_table");
                // TableInfo.read describes the table as it exists in the file. Any difference in
                // columns, types, nullability or keys fails validation at once, with both
                // descriptions in the message, and geometry_table is then not checked.
                if (!imageTable.equals(existingImageTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "image_table(com.soldara.ifapmobile.database.Image).\n Expected:\n" + imageTable + "\n Found:\n" + existingImageTable);
                }
                HashMap hashMap2 = new HashMap(7);
                hashMap2.put("geometry_id", new TableInfo.Column("geometry_id", "INTEGER", false, 1, null, 1));
                hashMap2.put("geometry_timestamp", new TableInfo.Column("geometry_timestamp", "TEXT", true, 0, null, 1));
                hashMap2.put("geometry_name", new TableInfo.Column("geometry_name", "TEXT", true, 0, null, 1));
                hashMap2.put("geometry_comment", new TableInfo.Column("geometry_comment", "TEXT", true, 0, null, 1));
                hashMap2.put("geometry_type", new TableInfo.Column("geometry_type", "TEXT", true, 0, null, 1));
                hashMap2.put("geometry_state", new TableInfo.Column("geometry_state", "TEXT", true, 0, null, 1));
                hashMap2.put("geometry_points", new TableInfo.Column("geometry_points", "TEXT", true, 0, null, 1));
                TableInfo geometryTable = new TableInfo("geometry_table", hashMap2, new HashSet(0), new HashSet(0));
                TableInfo existingGeometryTable = TableInfo.read(db, "geometry_table");
                // Reached only when image_table matched, so success here means both tables match.
                if (geometryTable.equals(existingGeometryTable)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "geometry_table(com.soldara.ifapmobile.database.Geometry).\n Expected:\n" + geometryTable + "\n Found:\n" + existingGeometryTable);
            }
        }, "d044356e92cbf3b7ec5d6f550c54cba4", "1b3263bf829cd5bac4f64384706a0186");
        // Passes Room's open helper to the configured SQLite factory as the callback. The file is
        // then opened under the configured name with the create, upgrade and validation steps
        // above.
        SupportSQLiteOpenHelper.Configuration helperConfiguration = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build();
        return configuration.sqliteOpenHelperFactory.create(helperConfiguration);
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries, and the
        // builder in AppDatabase does not.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both DELETEs share one transaction. If either throws, setTransactionSuccessful is
            // skipped and endTransaction rolls back, leaving both tables unchanged.
            super.beginTransaction();
            db.execSQL("DELETE FROM `image_table`");
            db.execSQL("DELETE FROM `geometry_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint and VACUUM sit in finally, so they also follow a rollback. VACUUM is
            // skipped while an enclosing transaction is still open, because SQLite does not allow
            // VACUUM inside a transaction.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public GeometryDao geometryDao() {
        GeometryDao result;
        // Fast path without locking once the DAO exists. The check is repeated under the lock so
        // two first callers still share one GeometryDaoImpl.
        if (this.geometryDao != null) {
            return this.geometryDao;
        }
        synchronized (this) {
            if (this.geometryDao == null) {
                this.geometryDao = new GeometryDaoImpl(this);
            }
            result = this.geometryDao;
        }
        return result;
    }

    @Override
    public ImageDao imageDao() {
        ImageDao result;
        // Same lazy pattern as geometryDao, giving at most one ImageDaoImpl per database object.
        if (this.imageDao != null) {
            return this.imageDao;
        }
        synchronized (this) {
            if (this.imageDao == null) {
                this.imageDao = new ImageDaoImpl(this);
            }
            result = this.imageDao;
        }
        return result;
    }
}
