package com.soldara.ifapmobile.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.j_2;
import androidx.room.m_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for geometry_table. Every write calls database.c(), then the statement, then database.t().
 * database.g() sits in finally, so it runs whether or not the write throws.
 */
public final class GeometryDaoImpl implements GeometryDao {
   private final j_2 database;
   private final androidx.room.c_2<Geometry> insertAdapter;
   private final Converters pointsConverter = new Converters();
   private final androidx.room.b_2<Geometry> updateAdapter;
   private final androidx.room.q deleteQuery;
   private final androidx.room.c_2<Geometry> replaceAdapter;

   @Override
   public void insert(Geometry geometry) {
      this.database.b();
      this.database.c();

      try {
         // insert goes through replaceAdapter, so its INSERT OR REPLACE applies. A row with an
         // existing geometry_id replaces that row instead of aborting.
         this.replaceAdapter.h(geometry);
         this.database.t();
      } finally {
         this.database.g();
      }
   }

   @Override
   public void deleteById(int id) {
      this.database.b();
      // The statement is taken from deleteQuery before database.c() and passed back to
      // deleteQuery.f in finally, so it is returned even when execution throws.
      c.r.a.f_2 _stmt = this.deleteQuery.a();
      // The id goes to placeholder 1, the only one in the delete SQL.
      _stmt.c0(1, (long)id);
      this.database.c();

      try {
         _stmt.y();
         this.database.t();
      } finally {
         this.database.g();
         this.deleteQuery.f(_stmt);
      }
   }

   @Override
   public void update(Geometry geometry) {
      this.database.b();
      this.database.c();

      try {
         this.updateAdapter.h(geometry);
         this.database.t();
      } finally {
         this.database.g();
      }
   }

   @Override
   public LiveData<List<Geometry>> observeAll() {
      // Descending by geometry_timestamp. The value is read back as a String, so newest-first
      // holds only if the stored values compare in time order.
      final m_2 _statement = m_2.i("Select * FROM geometry_table order by geometry_timestamp DESC", 0);
      return this.database.i().d(new String[]{"geometry_table"}, false, new Callable<List<Geometry>>() {
         protected void finalize() {
            _statement.E();
         }

         @Override
         public List<Geometry> call() {
            Cursor _cursor = androidx.room.t.c_2.b(GeometryDaoImpl.this.database, _statement, false, null);

            List _result;
            try {
               int _cursorIndexOfId = androidx.room.t.b_2.b(_cursor, "geometry_id");
               int _cursorIndexOfTimestamp = androidx.room.t.b_2.b(_cursor, "geometry_timestamp");
               int _cursorIndexOfName = androidx.room.t.b_2.b(_cursor, "geometry_name");
               int _cursorIndexOfComment = androidx.room.t.b_2.b(_cursor, "geometry_comment");
               int _cursorIndexOfType = androidx.room.t.b_2.b(_cursor, "geometry_type");
               int _cursorIndexOfState = androidx.room.t.b_2.b(_cursor, "geometry_state");
               int _cursorIndexOfPoints = androidx.room.t.b_2.b(_cursor, "geometry_points");
               // Sized to the row count up front. An empty table yields an empty list, never null.
               _result = new ArrayList(_cursor.getCount());

               while(_cursor.moveToNext()) {
                  Geometry _item;
                  String _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
                  String _tmpName = _cursor.getString(_cursorIndexOfName);
                  String _tmpComment = _cursor.getString(_cursorIndexOfComment);
                  String _tmpType = _cursor.getString(_cursorIndexOfType);
                  String _tmpState = _cursor.getString(_cursorIndexOfState);
                  String _tmp = _cursor.getString(_cursorIndexOfPoints);
                  // The points column holds one string; pointsConverter.toImageList rebuilds the
                  // list that fromImageList wrote.
                  ArrayList _tmpPoints = GeometryDaoImpl.this.pointsConverter.toImageList(_tmp);
                  // The constructor takes state before comment, unlike the column order. Swapping
                  // them would mix the two fields.
                  _item = new Geometry(_tmpTimestamp, _tmpName, _tmpState, _tmpComment, _tmpType, _tmpPoints);
                  Integer _tmpId;
                  // Checked before getInt, since a NULL column would read as a number (0 on SQLite
                  // cursors). This keeps a missing id as null.
                  if (_cursor.isNull(_cursorIndexOfId)) {
                     _tmpId = null;
                  } else {
                     _tmpId = _cursor.getInt(_cursorIndexOfId);
                  }

                  _item.setId(_tmpId);
                  _result.add(_item);
               }
            } finally {
               // Closed in finally so the cursor is released even if the converter or the
               // constructor throws.
               _cursor.close();
            }

            return _result;
         }
      });
   }

   @Override
   public LiveData<List<Geometry>> observeByTimestamp(String state) {
      // state is a LIKE pattern: % and _ act as wildcards, and ASCII letters match
      // case-insensitively.
      final m_2 _statement = m_2.i("Select * From geometry_table where geometry_state Like ? order by geometry_timestamp DESC", 1);
      // A null state binds NULL, and LIKE NULL matches no row, so the list comes back empty.
      if (state == null) {
         _statement.F(1);
      } else {
         _statement.u(1, (String)state);
      }

      return this.database.i().d(new String[]{"geometry_table"}, false, new Callable<List<Geometry>>() {
         protected void finalize() {
            _statement.E();
         }

         @Override
         public List<Geometry> call() {
            Cursor _cursor = androidx.room.t.c_2.b(GeometryDaoImpl.this.database, _statement, false, null);

            List _result;
            try {
               int _cursorIndexOfId = androidx.room.t.b_2.b(_cursor, "geometry_id");
               int _cursorIndexOfTimestamp = androidx.room.t.b_2.b(_cursor, "geometry_timestamp");
               int _cursorIndexOfName = androidx.room.t.b_2.b(_cursor, "geometry_name");
               int _cursorIndexOfComment = androidx.room.t.b_2.b(_cursor, "geometry_comment");
               int _cursorIndexOfType = androidx.room.t.b_2.b(_cursor, "geometry_type");
               int _cursorIndexOfState = androidx.room.t.b_2.b(_cursor, "geometry_state");
               int _cursorIndexOfPoints = androidx.room.t.b_2.b(_cursor, "geometry_points");
               _result = new ArrayList(_cursor.getCount());

               // Row mapping is identical to observeAll; change both together.
               while(_cursor.moveToNext()) {
                  Geometry _item;
                  String _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
                  String _tmpName = _cursor.getString(_cursorIndexOfName);
                  String _tmpComment = _cursor.getString(_cursorIndexOfComment);
                  String _tmpType = _cursor.getString(_cursorIndexOfType);
                  String _tmpState = _cursor.getString(_cursorIndexOfState);
                  String _tmp = _cursor.getString(_cursorIndexOfPoints);
                  ArrayList _tmpPoints = GeometryDaoImpl.this.pointsConverter.toImageList(_tmp);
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

   public GeometryDaoImpl(j_2 __db) {
      this.database = __db;
      this.insertAdapter = new androidx.room.c_2<Geometry>(__db) {
         @Override
         public String d() {
            return "INSERT OR ABORT INTO `geometry_table` (`geometry_id`,`geometry_timestamp`,`geometry_name`,`geometry_comment`,`geometry_type`,`geometry_state`,`geometry_points`) VALUES (?,?,?,?,?,?,?)";
         }

         public void g(c.r.a.f_2 stmt, Geometry value) {
            // Positions 1 to 7 follow the column list in d(). A null field takes the F call
            // instead of u or c0.
            if (value.getId() == null) {
               stmt.F(1);
            } else {
               stmt.c0(1, (long)value.getId());
            }

            if (value.getTimestamp() == null) {
               stmt.F(2);
            } else {
               stmt.u(2, value.getTimestamp());
            }

            if (value.getName() == null) {
               stmt.F(3);
            } else {
               stmt.u(3, value.getName());
            }

            if (value.getComment() == null) {
               stmt.F(4);
            } else {
               stmt.u(4, value.getComment());
            }

            if (value.getType() == null) {
               stmt.F(5);
            } else {
               stmt.u(5, value.getType());
            }

            if (value.getState() == null) {
               stmt.F(6);
            } else {
               stmt.u(6, value.getState());
            }

            // Points are bound as one string from pointsConverter. A null result is bound like any
            // other null field.
            String _tmp = GeometryDaoImpl.this.pointsConverter.fromImageList(value.getPoints());
            if (_tmp == null) {
               stmt.F(7);
            } else {
               stmt.u(7, _tmp);
            }

         }
      };
      this.updateAdapter = new androidx.room.b_2<Geometry>(__db) {
         @Override
         public String d() {
            return "UPDATE OR ABORT `geometry_table` SET `geometry_id` = ?,`geometry_timestamp` = ?,`geometry_name` = ?,`geometry_comment` = ?,`geometry_type` = ?,`geometry_state` = ?,`geometry_points` = ? WHERE `geometry_id` = ?";
         }

         // The id is bound twice: position 1 for SET and position 8 for WHERE. For id 5 this gives
         // SET geometry_id = 5 ... WHERE geometry_id = 5, so the key is left unchanged. A null id
         // updates no row, because = NULL is never true.
         public void g(c.r.a.f_2 stmt, Geometry value) {
            if (value.getId() == null) {
               stmt.F(1);
            } else {
               stmt.c0(1, (long)value.getId());
            }

            if (value.getTimestamp() == null) {
               stmt.F(2);
            } else {
               stmt.u(2, value.getTimestamp());
            }

            if (value.getName() == null) {
               stmt.F(3);
            } else {
               stmt.u(3, value.getName());
            }

            if (value.getComment() == null) {
               stmt.F(4);
            } else {
               stmt.u(4, value.getComment());
            }

            if (value.getType() == null) {
               stmt.F(5);
            } else {
               stmt.u(5, value.getType());
            }

            if (value.getState() == null) {
               stmt.F(6);
            } else {
               stmt.u(6, value.getState());
            }

            String _tmp = GeometryDaoImpl.this.pointsConverter.fromImageList(value.getPoints());
            if (_tmp == null) {
               stmt.F(7);
            } else {
               stmt.u(7, _tmp);
            }

            if (value.getId() == null) {
               stmt.F(8);
            } else {
               stmt.c0(8, (long)value.getId());
            }

         }
      };
      this.deleteQuery = new androidx.room.q(__db) {
         @Override
         public String d() {
            return "Delete from geometry_table where geometry_id like ?";
         }
      };
      // Bindings match insertAdapter. Only the conflict clause differs: REPLACE instead of ABORT.
      this.replaceAdapter = new androidx.room.c_2<Geometry>(__db) {
         @Override
         public String d() {
            return "INSERT OR REPLACE INTO `geometry_table` (`geometry_id`,`geometry_timestamp`,`geometry_name`,`geometry_comment`,`geometry_type`,`geometry_state`,`geometry_points`) VALUES (?,?,?,?,?,?,?)";
         }

         public void g(c.r.a.f_2 stmt, Geometry value) {
            if (value.getId() == null) {
               stmt.F(1);
            } else {
               stmt.c0(1, (long)value.getId());
            }

            if (value.getTimestamp() == null) {
               stmt.F(2);
            } else {
               stmt.u(2, value.getTimestamp());
            }

            if (value.getName() == null) {
               stmt.F(3);
            } else {
               stmt.u(3, value.getName());
            }

            if (value.getComment() == null) {
               stmt.F(4);
            } else {
               stmt.u(4, value.getComment());
            }

            if (value.getType() == null) {
               stmt.F(5);
            } else {
               stmt.u(5, value.getType());
            }

            if (value.getState() == null) {
               stmt.F(6);
            } else {
               stmt.u(6, value.getState());
            }

            String _tmp = GeometryDaoImpl.this.pointsConverter.fromImageList(value.getPoints());
            if (_tmp == null) {
               stmt.F(7);
            } else {
               stmt.u(7, _tmp);
            }

         }
      };
   }
}
