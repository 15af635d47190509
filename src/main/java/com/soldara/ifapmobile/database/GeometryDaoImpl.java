/*
 * Maps Geometry objects to rows of geometry_table and back, on top of Room's RoomDatabase. The
 * constructor builds one statement helper per write, and insert, update and deleteById each hand a
 * Geometry or an id to one of them inside a transaction. observeAll and observeByState return
 * LiveData whose Callable re-reads the table each time Room's invalidation tracker reports a
 * change to geometry_table, turning each cursor row into a Geometry. The shared pointsConverter
 * turns the points list into one column string on write and back into a list on read.
 */
package com.soldara.ifapmobile.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for geometry_table. Every write calls database.beginTransaction(), then the statement, then database.setTransactionSuccessful().
 * database.endTransaction() sits in finally, so it runs whether or not the write throws.
 */
public final class GeometryDaoImpl implements GeometryDao {
   private final RoomDatabase database;
   private final EntityInsertionAdapter<Geometry> insertAdapter;
   /**
    * Shared by all three bind methods and both read callbacks; as a field initializer it exists
    * before the constructor body builds the adapters that use it.
    */
   private final Converters pointsConverter = new Converters();
   /**
    * Binds eight parameters: the seven columns in the SET list, then the id again for the WHERE
    * clause.
    */
   private final EntityDeletionOrUpdateAdapter<Geometry> updateAdapter;
   /**
    * One compiled delete statement that deleteById borrows with acquire and gives back with
    * release.
    */
   private final SharedSQLiteStatement deleteQuery;
   /**
    * Used by insert; INSERT OR REPLACE means a new row that conflicts with an existing one on a
    * unique constraint replaces it instead of failing.
    */
   private final EntityInsertionAdapter<Geometry> replaceAdapter;

   @Override
   public void insert(Geometry geometry) {
      // Room's check runs before the transaction opens, so a call made from inside a suspending
      // transaction fails before anything is written.
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // Because this goes through replaceAdapter, a conflicting row is overwritten rather than
         // the insert being aborted.
         this.replaceAdapter.insert(geometry);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }
   }

   @Override
   public void deleteById(int id) {
      this.database.assertNotSuspendingTransaction();
      // The statement is taken from deleteQuery before database.beginTransaction() and passed back to
      // deleteQuery.release in finally, so it is returned even when execution throws.
      SupportSQLiteStatement _stmt = this.deleteQuery.acquire();
      _stmt.bindLong(1, (long)id);
      this.database.beginTransaction();

      try {
         // Deleting an id with no matching row changes nothing and throws nothing.
         _stmt.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
         this.deleteQuery.release(_stmt);
      }
   }

   @Override
   public void update(Geometry geometry) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // handle binds the Geometry and runs the UPDATE, matching the row by the object's own id;
         // a Geometry with a null id updates no row, because geometry_id = NULL is never true in
         // SQL.
         this.updateAdapter.handle(geometry);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }
   }

   @Override
   public LiveData<List<Geometry>> observeAll() {
      // Acquired once with zero arguments and reused by every run of call below; it is released
      // only in finalize, when the Callable is garbage-collected.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("Select * FROM geometry_table order by geometry_timestamp DESC", 0);
      // Listing geometry_table makes the invalidation tracker rerun call after any write to that
      // table; false means the query is not wrapped in a transaction.
      return this.database.getInvalidationTracker().createLiveData(new String[]{"geometry_table"}, false, new Callable<List<Geometry>>() {
         protected void finalize() {
            _statement.release();
         }

         @Override
         public List<Geometry> call() {
            // A new cursor is opened on each run, and the finally block closes it even if a column
            // lookup throws.
            Cursor _cursor = DBUtil.query(GeometryDaoImpl.this.database, _statement, false, null);

            List _result;
            try {
               // Indexes are looked up by name once per run, so the loop does not depend on the
               // column order Select * returns; a missing column throws IllegalArgumentException.
               int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_id");
               int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_timestamp");
               int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_name");
               int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_comment");
               int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_type");
               int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_state");
               int _cursorIndexOfPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_points");
               // Sized to the row count so the list does not grow while rows are added; with no
               // rows the callback returns an empty list, not null.
               _result = new ArrayList(_cursor.getCount());

               while(_cursor.moveToNext()) {
                  Geometry _item;
                  String _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
                  String _tmpName = _cursor.getString(_cursorIndexOfName);
                  String _tmpComment = _cursor.getString(_cursorIndexOfComment);
                  String _tmpType = _cursor.getString(_cursorIndexOfType);
                  String _tmpState = _cursor.getString(_cursorIndexOfState);
                  String _tmp = _cursor.getString(_cursorIndexOfPoints);
                  // The points column holds one string; pointsConverter.toCoordinatesList rebuilds the
                  // list that fromCoordinatesList wrote.
                  ArrayList _tmpPoints = GeometryDaoImpl.this.pointsConverter.toCoordinatesList(_tmp);
                  // The constructor's order differs from the column order: state is passed third
                  // and comment fourth, so keep the two in step when editing either.
                  _item = new Geometry(_tmpTimestamp, _tmpName, _tmpState, _tmpComment, _tmpType, _tmpPoints);
                  Integer _tmpId;
                  // The id is not a constructor argument, so it is set afterwards; a NULL column
                  // becomes a null Integer rather than 0.
                  if (_cursor.isNull(_cursorIndexOfId)) {
                     _tmpId = null;
                  } else {
                     _tmpId = _cursor.getInt(_cursorIndexOfId);
                  }

                  _item.setId(_tmpId);
                  _result.add(_item);
               }
            } finally {
               _cursor.close();
            }

            return _result;
         }
      });
   }

   @Override
   public LiveData<List<Geometry>> observeByState(String state) {
      // Rows are matched with LIKE, so % and _ in state act as wildcards, and SQLite by default
      // ignores case for ASCII letters; results are sorted by geometry_timestamp descending.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("Select * From geometry_table where geometry_state Like ? order by geometry_timestamp DESC", 1);
      // A null state binds NULL, and LIKE NULL is never true, so the LiveData then yields an empty
      // list.
      if (state == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, (String)state);
      }

      // The state is bound once above and every rerun of call reuses it; filtering by another
      // state needs a new observeByState call.
      return this.database.getInvalidationTracker().createLiveData(new String[]{"geometry_table"}, false, new Callable<List<Geometry>>() {
         protected void finalize() {
            _statement.release();
         }

         @Override
         public List<Geometry> call() {
            Cursor _cursor = DBUtil.query(GeometryDaoImpl.this.database, _statement, false, null);

            List _result;
            try {
               int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_id");
               int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_timestamp");
               int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_name");
               int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_comment");
               int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_type");
               int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_state");
               int _cursorIndexOfPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry_points");
               _result = new ArrayList(_cursor.getCount());

               while(_cursor.moveToNext()) {
                  Geometry _item;
                  String _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
                  String _tmpName = _cursor.getString(_cursorIndexOfName);
                  String _tmpComment = _cursor.getString(_cursorIndexOfComment);
                  String _tmpType = _cursor.getString(_cursorIndexOfType);
                  String _tmpState = _cursor.getString(_cursorIndexOfState);
                  String _tmp = _cursor.getString(_cursorIndexOfPoints);
                  // The row-to-Geometry mapping here is the same as in observeAll, so a change to
                  // one should be made in both.
                  ArrayList _tmpPoints = GeometryDaoImpl.this.pointsConverter.toCoordinatesList(_tmp);
                  _item = new Geometry(_tmpTimestamp, _tmpName, _tmpState, _tmpComment, _tmpType, _tmpPoints);
                  Integer _tmpId;
                  if (_cursor.isNull(_cursorIndexOfId)) {
                     _tmpId = null;
                  } else {
                     _tmpId = _cursor.getInt(_cursorIndexOfId);
                  }

                  _item.setId(_tmpId);
                  _result.add(_item);
               }
            } finally {
               _cursor.close();
            }

            return _result;
         }
      });
   }

   /**
    * Only builds the helpers; no SQL runs here, since Room's statement helpers compile their
    * createQuery text when first acquired.
    */
   public GeometryDaoImpl(RoomDatabase __db) {
      this.database = __db;
      this.insertAdapter = new EntityInsertionAdapter<Geometry>(__db) {
         @Override
         public String createQuery() {
            // INSERT OR ABORT: a conflict with a unique constraint fails the statement instead of
            // replacing the row.
            return "INSERT OR ABORT INTO `geometry_table` (`geometry_id`,`geometry_timestamp`,`geometry_name`,`geometry_comment`,`geometry_type`,`geometry_state`,`geometry_points`) VALUES (?,?,?,?,?,?,?)";
         }

         public void bind(SupportSQLiteStatement stmt, Geometry value) {
            // Positions 1 to 7 follow the column list in createQuery(). A null field takes the bindNull call
            // instead of bindString or bindLong.
            if (value.getId() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindLong(1, (long)value.getId());
            }

            if (value.getTimestamp() == null) {
               stmt.bindNull(2);
            } else {
               stmt.bindString(2, value.getTimestamp());
            }

            if (value.getName() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindString(3, value.getName());
            }

            if (value.getComment() == null) {
               stmt.bindNull(4);
            } else {
               stmt.bindString(4, value.getComment());
            }

            if (value.getType() == null) {
               stmt.bindNull(5);
            } else {
               stmt.bindString(5, value.getType());
            }

            if (value.getState() == null) {
               stmt.bindNull(6);
            } else {
               stmt.bindString(6, value.getState());
            }

            // fromCoordinatesList flattens the points into one string; a null result is stored as
            // NULL.
            String _tmp = GeometryDaoImpl.this.pointsConverter.fromCoordinatesList(value.getPoints());
            if (_tmp == null) {
               stmt.bindNull(7);
            } else {
               stmt.bindString(7, _tmp);
            }

         }
      };
      this.updateAdapter = new EntityDeletionOrUpdateAdapter<Geometry>(__db) {
         @Override
         public String createQuery() {
            return "UPDATE OR ABORT `geometry_table` SET `geometry_id` = ?,`geometry_timestamp` = ?,`geometry_name` = ?,`geometry_comment` = ?,`geometry_type` = ?,`geometry_state` = ?,`geometry_points` = ? WHERE `geometry_id` = ?";
         }

         public void bind(SupportSQLiteStatement stmt, Geometry value) {
            if (value.getId() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindLong(1, (long)value.getId());
            }

            if (value.getTimestamp() == null) {
               stmt.bindNull(2);
            } else {
               stmt.bindString(2, value.getTimestamp());
            }

            if (value.getName() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindString(3, value.getName());
            }

            if (value.getComment() == null) {
               stmt.bindNull(4);
            } else {
               stmt.bindString(4, value.getComment());
            }

            if (value.getType() == null) {
               stmt.bindNull(5);
            } else {
               stmt.bindString(5, value.getType());
            }

            if (value.getState() == null) {
               stmt.bindNull(6);
            } else {
               stmt.bindString(6, value.getState());
            }

            String _tmp = GeometryDaoImpl.this.pointsConverter.fromCoordinatesList(value.getPoints());
            if (_tmp == null) {
               stmt.bindNull(7);
            } else {
               stmt.bindString(7, _tmp);
            }

            // Because SET and WHERE receive the same id value, this update cannot move a row to a
            // different id.
            if (value.getId() == null) {
               stmt.bindNull(8);
            } else {
               stmt.bindLong(8, (long)value.getId());
            }

         }
      };
      this.deleteQuery = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // The id is bound as a long, so LIKE compares its text form; with no wildcard in it,
            // id 12 matches 12 but not 120.
            return "Delete from geometry_table where geometry_id like ?";
         }
      };
      this.replaceAdapter = new EntityInsertionAdapter<Geometry>(__db) {
         @Override
         public String createQuery() {
            return "INSERT OR REPLACE INTO `geometry_table` (`geometry_id`,`geometry_timestamp`,`geometry_name`,`geometry_comment`,`geometry_type`,`geometry_state`,`geometry_points`) VALUES (?,?,?,?,?,?,?)";
         }

         // Binds exactly as insertAdapter does; only the conflict clause in createQuery differs.
         public void bind(SupportSQLiteStatement stmt, Geometry value) {
            if (value.getId() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindLong(1, (long)value.getId());
            }

            if (value.getTimestamp() == null) {
               stmt.bindNull(2);
            } else {
               stmt.bindString(2, value.getTimestamp());
            }

            if (value.getName() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindString(3, value.getName());
            }

            if (value.getComment() == null) {
               stmt.bindNull(4);
            } else {
               stmt.bindString(4, value.getComment());
            }

            if (value.getType() == null) {
               stmt.bindNull(5);
            } else {
               stmt.bindString(5, value.getType());
            }

            if (value.getState() == null) {
               stmt.bindNull(6);
            } else {
               stmt.bindString(6, value.getState());
            }

            String _tmp = GeometryDaoImpl.this.pointsConverter.fromCoordinatesList(value.getPoints());
            if (_tmp == null) {
               stmt.bindNull(7);
            } else {
               stmt.bindString(7, _tmp);
            }

         }
      };
   }
}
