/*
 * Declares the Room database with its two DAOs and keeps one process-wide instance in a static
 * field. getDatabase builds that instance on first use and returns the stored one afterwards,
 * while setInstance can replace it directly.
 */
package com.soldara.ifapmobile.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

/**
 * Abstract class to set up Room and configure the database
 */
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;

    /**
     * Return the image dao
     *
     * @return ImageDao
     */
    public abstract ImageDao imageDao();

    /**
     * Return the geometry dao
     *
     * @return GeometryDao
     */
    public abstract GeometryDao geometryDao();

    public static final Companion companion = new Companion(null);

    /**
     * AppDatabase Companion
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final AppDatabase getInstance() {
            return AppDatabase.instance;
        }

        public final void setInstance(AppDatabase appDatabase) {
            AppDatabase.instance = appDatabase;
        }

        public final AppDatabase getDatabase(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // The unlocked check lets later calls skip the lock. The second check inside the lock
            // stops two threads that both saw null from each building a database.
            if (getInstance() == null) {
                synchronized (Reflection.getOrCreateKotlinClass(AppDatabase.class)) {
                    if (getInstance() != null) return getInstance();
                    // Uses the application context so the stored instance does not hold on to the
                    // caller's activity. It also registers the version 1 to 2 migration so older
                    // files are upgraded when opened.
                    AppDatabase database = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "ifap_database").addMigrations(DatabaseMigrations.INSTANCE.getMigration()).build();
                    companion.setInstance(database);
                }
            }
            return getInstance();
        }
    }
}
