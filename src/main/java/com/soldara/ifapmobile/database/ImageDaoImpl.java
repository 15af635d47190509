/*
 * Reads and writes ImageRecord rows of image_table through Room for the ImageDao interface. Writes
 * bind an ImageRecord's fields into ten positional SQL parameters in a fixed column order, and
 * each write runs in its own transaction. Reads acquire a pooled query and wrap a Callable in
 * LiveData from the database's invalidation tracker, so the Callable reruns whenever image_table
 * changes while the LiveData is observed. Each rerun maps cursor rows back into ImageRecord
 * objects through the seven-argument constructor plus three setters.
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

public final class ImageDaoImpl implements ImageDao
{
	/**
	 * Shared by every adapter, statement and LiveData below; all SQL in this class runs against
	 * it.
	 */
	private final RoomDatabase database;
	/**
	 * Inserts with OR ABORT, so a constraint conflict fails the statement instead of overwriting
	 * the existing row.
	 */
	private final EntityInsertionAdapter<ImageRecord> insertAdapter;
	/**
	 * Same column list and binding as insertAdapter, but OR REPLACE deletes any conflicting row
	 * and writes the new one in its place.
	 */
	private final EntityInsertionAdapter<ImageRecord> replaceAdapter;
	/**
	 * Rewrites every column of the row whose image_id equals the record's id.
	 */
	private final EntityDeletionOrUpdateAdapter<ImageRecord> updateAdapter;
	/**
	 * Compiled once and handed out through acquire/release, so a concurrent delete cannot rebind a
	 * statement that is still executing.
	 */
	private final SharedSQLiteStatement deleteStatement;
	public ImageDaoImpl(RoomDatabase database) {
		this.database = database;
		this.insertAdapter = new EntityInsertionAdapter<ImageRecord>(database) {
			public String createQuery() {
				return "INSERT OR ABORT INTO `image_table` (`image_id`,`image_timestamp`,`image_src`,`image_state`,`scope`,`note`,`timestamp_note`,`relation_item_number`,`image_checksum`,`image_serverId`) VALUES (?,?,?,?,?,?,?,?,?,?)";
			}

			// Parameter positions follow the column list in createQuery: 1 image_id through 10
			// image_serverId. Reordering either side silently writes values into the wrong
			// columns.
			public void bind(SupportSQLiteStatement statement, ImageRecord image) {
				// Nullable object fields bind SQL NULL explicitly; passing null to bindString
				// would throw instead.
				if (image.getRecordId() == null) {
					statement.bindNull(1);
				} else {
					// The id is narrowed with intValue and then widened back to long for binding.
					statement.bindLong(1, image.getRecordId().intValue());
				}

				if (image.getTimestamp() == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, image.getTimestamp());
				}

				if (image.getImageSrc() == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, image.getImageSrc());
				}

				if (image.getState() == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, image.getState());
				}

				// Scope and server id are bound directly as numbers, with no NULL branch.
				statement.bindLong(5, image.getScope());
				if (image.getComment() == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, image.getComment());
				}

				if (image.getTimestampNote() == null) {
					statement.bindNull(7);
				} else {
					statement.bindString(7, image.getTimestampNote());
				}

				if (image.getRelationItemNumber() == null) {
					statement.bindNull(8);
				} else {
					statement.bindString(8, image.getRelationItemNumber());
				}

				if (image.getChecksum() == null) {
					statement.bindNull(9);
				} else {
					statement.bindString(9, image.getChecksum());
				}

				statement.bindLong(10, image.getServerId());
			}
		};
		this.replaceAdapter = new EntityInsertionAdapter<ImageRecord>(database) {
			public String createQuery() {
				return "INSERT OR REPLACE INTO `image_table` (`image_id`,`image_timestamp`,`image_src`,`image_state`,`scope`,`note`,`timestamp_note`,`relation_item_number`,`image_checksum`,`image_serverId`) VALUES (?,?,?,?,?,?,?,?,?,?)";
			}

			// Identical mapping to insertAdapter's bind; a change to one column binding has to be
			// copied here too.
			public void bind(SupportSQLiteStatement statement, ImageRecord image) {
				if (image.getRecordId() == null) {
					statement.bindNull(1);
				} else {
					statement.bindLong(1, image.getRecordId().intValue());
				}

				if (image.getTimestamp() == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, image.getTimestamp());
				}

				if (image.getImageSrc() == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, image.getImageSrc());
				}

				if (image.getState() == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, image.getState());
				}

				statement.bindLong(5, image.getScope());
				if (image.getComment() == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, image.getComment());
				}

				if (image.getTimestampNote() == null) {
					statement.bindNull(7);
				} else {
					statement.bindString(7, image.getTimestampNote());
				}

				if (image.getRelationItemNumber() == null) {
					statement.bindNull(8);
				} else {
					statement.bindString(8, image.getRelationItemNumber());
				}

				if (image.getChecksum() == null) {
					statement.bindNull(9);
				} else {
					statement.bindString(9, image.getChecksum());
				}

				statement.bindLong(10, image.getServerId());
			}
		};
		this.updateAdapter = new EntityDeletionOrUpdateAdapter<ImageRecord>(database) {
			public String createQuery() {
				return "UPDATE OR ABORT `image_table` SET `image_id` = ?,`image_timestamp` = ?,`image_src` = ?,`image_state` = ?,`scope` = ?,`note` = ?,`timestamp_note` = ?,`relation_item_number` = ?,`image_checksum` = ?,`image_serverId` = ? WHERE `image_id` = ?";
			}

			// Binds the same ten SET values as the insert adapters, plus the WHERE key at position
			// 11.
			public void bind(SupportSQLiteStatement statement, ImageRecord image) {
				if (image.getRecordId() == null) {
					statement.bindNull(1);
				} else {
					statement.bindLong(1, image.getRecordId().intValue());
				}

				if (image.getTimestamp() == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, image.getTimestamp());
				}

				if (image.getImageSrc() == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, image.getImageSrc());
				}

				if (image.getState() == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, image.getState());
				}

				statement.bindLong(5, image.getScope());
				if (image.getComment() == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, image.getComment());
				}

				if (image.getTimestampNote() == null) {
					statement.bindNull(7);
				} else {
					statement.bindString(7, image.getTimestampNote());
				}

				if (image.getRelationItemNumber() == null) {
					statement.bindNull(8);
				} else {
					statement.bindString(8, image.getRelationItemNumber());
				}

				if (image.getChecksum() == null) {
					statement.bindNull(9);
				} else {
					statement.bindString(9, image.getChecksum());
				}

				statement.bindLong(10, image.getServerId());
				// Position 11 repeats the id from position 1, so the key is rewritten to its own
				// value. A null id binds NULL, and image_id = NULL is never true in SQL, so such a
				// record updates no row.
				if (image.getRecordId() == null) {
					statement.bindNull(11);
				} else {
					statement.bindLong(11, image.getRecordId().intValue());
				}

			}
		};
		this.deleteStatement = new SharedSQLiteStatement(database) {
			public String createQuery() {
				// The id is bound as an integer, so the pattern holds no % or _ wildcards and LIKE
				// acts as an exact match on the id's text: 12 matches 12 but not 112.
				return "Delete from image_table where image_id like ?";
			}
		};
	}

	/**
	 * The state is used as a LIKE pattern, so % and _ in it act as wildcards, and ASCII letters
	 * match regardless of case. A null state binds NULL, and LIKE NULL matches no row, so the list
	 * is empty.
	 */
	public LiveData<List<ImageRecord>> findByState(String state) {
		final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * From image_table where image_state Like ? order by image_timestamp", 1);
		if (state == null) {
			query.bindNull(1);
		} else {
			query.bindString(1, state);
		}

		// The query is bound once, here, and reused by every rerun of the Callable. The false flag
		// runs each read outside a transaction.
		return this.database.getInvalidationTracker().createLiveData(new String[]{"image_table"}, false, new Callable<List<ImageRecord>>() {
			public List<ImageRecord> call() {
				// Each call opens a new cursor on the current table contents; the finally block
				// below closes it even when a column lookup throws.
				Cursor cursor = DBUtil.query(ImageDaoImpl.this.database, query, false, null);

				List<ImageRecord> list;
				try {
					// Columns are looked up by name because SELECT * returns them in schema order.
					// getColumnIndexOrThrow fails fast if a column has been renamed or dropped.
					int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "image_id");
					int timestamp = CursorUtil.getColumnIndexOrThrow(cursor, "image_timestamp");
					int src = CursorUtil.getColumnIndexOrThrow(cursor, "image_src");
					int state = CursorUtil.getColumnIndexOrThrow(cursor, "image_state");
					int scopeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "scope");
					int noteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "note");
					int timestampNote = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp_note");
					int relationItemNumber = CursorUtil.getColumnIndexOrThrow(cursor, "relation_item_number");
					int imageChecksum = CursorUtil.getColumnIndexOrThrow(cursor, "image_checksum");
					int image_serverId = CursorUtil.getColumnIndexOrThrow(cursor, "image_serverId");

					// getCount sizes the list up front so that appends never have to grow it.
					list = new ArrayList<>(cursor.getCount());
					while(cursor.moveToNext()) {

						var timestamp1 = cursor.getString(timestamp);
						var image_src = cursor.getString(src);
						var image_state = cursor.getString(state);
						// getInt returns 0 for a NULL column, so a missing scope or server id
						// reads back as 0, not as null.
						var scope = cursor.getInt(scopeIndex);
						var relation_item_number = cursor.getString(relationItemNumber);
						var image_checksum = cursor.getString(imageChecksum);
						var image_serverId_ = cursor.getInt(image_serverId);

						// The constructor takes seven of the ten columns; id, note and
						// timestamp_note are applied afterwards through setters.
						ImageRecord image = new ImageRecord(timestamp1, image_src, image_state, scope, relation_item_number, image_checksum, image_serverId_ );

						// isNull is checked first because getInt would turn a NULL id into 0,
						// which could be mistaken for a real key.
						var id = cursor.isNull(idIndex) ? null : cursor.getInt(idIndex);
						image.setRecordId(id);
						var note = cursor.getString(noteIndex);
						image.setComment(note);
						var timestamp_note = cursor.getString(timestampNote);
						image.setTimestampNote(timestamp_note);

						list.add(image);
					}
				} finally {
					cursor.close();
				}

				return list;
			}

			// The query cannot be released after each call because later reruns still use it. It
			// goes back to Room's pool only once this Callable is garbage-collected.
			protected void finalize() {
				query.release();
			}
		});
	}

	/**
	 * The statement is acquired before the transaction begins and released after it ends, in the
	 * finally block, so it returns to the shared pool even when the delete throws.
	 */
	public void deleteById(int id) {
		// Room rejects this blocking call while a coroutine transaction is suspended on the
		// thread.
		this.database.assertNotSuspendingTransaction();
		SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
		_stmt.bindLong(1, id);
		this.database.beginTransaction();

		try {
			_stmt.executeUpdateDelete();
			// Without this flag endTransaction rolls back, so an exception from the delete leaves
			// the table unchanged.
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			this.deleteStatement.release(_stmt);
		}

	}

	public LiveData<List<ImageRecord>> findAll() {
		// Zero parameters, so nothing is bound before the LiveData is built. Rows sort by the
		// stored timestamp value; timestamps written with bindString are text, so they sort
		// lexically.
		final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * FROM image_table order by image_timestamp", 0);
		return this.database.getInvalidationTracker().createLiveData(new String[]{"image_table"}, false, new Callable<List<ImageRecord>>() {
			public List<ImageRecord> call() {
				Cursor cursor = DBUtil.query(ImageDaoImpl.this.database, query, false, null);

				List<ImageRecord> list;
				try {

					int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "image_id");
					int timestamp = CursorUtil.getColumnIndexOrThrow(cursor, "image_timestamp");
					int src = CursorUtil.getColumnIndexOrThrow(cursor, "image_src");
					int state = CursorUtil.getColumnIndexOrThrow(cursor, "image_state");
					int scopeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "scope");
					int noteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "note");
					int timestampNote = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp_note");
					int relationItemNumber = CursorUtil.getColumnIndexOrThrow(cursor, "relation_item_number");
					int imageChecksum = CursorUtil.getColumnIndexOrThrow(cursor, "image_checksum");
					int image_serverId = CursorUtil.getColumnIndexOrThrow(cursor, "image_serverId");

					// Row mapping matches findByState, so a new column must be added to every read
					// method in this class.
					list = new ArrayList<>(cursor.getCount());
					while(cursor.moveToNext()) {

						var timestamp1 = cursor.getString(timestamp);
						var image_src = cursor.getString(src);
						var image_state = cursor.getString(state);
						var scope = cursor.getInt(scopeIndex);
						var relation_item_number = cursor.getString(relationItemNumber);
						var image_checksum = cursor.getString(imageChecksum);
						var image_serverId_ = cursor.getInt(image_serverId);

						ImageRecord image = new ImageRecord(timestamp1, image_src, image_state, scope, relation_item_number, image_checksum, image_serverId_ );

						var id = cursor.isNull(idIndex) ? null : cursor.getInt(idIndex);
						image.setRecordId(id);
						var note = cursor.getString(noteIndex);
						image.setComment(note);
						var timestamp_note = cursor.getString(timestampNote);
						image.setTimestampNote(timestamp_note);

						list.add(image);
					}

				} finally {
					cursor.close();
				}

				return list;
			}

			protected void finalize() {
				query.release();
			}
		});
	}

	public LiveData<List<ImageRecord>> findAllNotPending() {
		// In SQLite, NOT LIKE is case-insensitive for ASCII, so 'Pending' and 'PENDING' are
		// excluded as well. Rows with a NULL state are excluded too, because NULL NOT LIKE gives
		// NULL, which is not true.
		final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * From image_table where image_state Not Like 'pending' order by image_timestamp", 0);
		return this.database.getInvalidationTracker().createLiveData(new String[]{"image_table"}, false, new Callable<List<ImageRecord>>() {
			public List<ImageRecord> call() {
				Cursor cursor = DBUtil.query(ImageDaoImpl.this.database, query, false, null);

				List<ImageRecord> list;
				try {
					int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "image_id");
					int timestamp = CursorUtil.getColumnIndexOrThrow(cursor, "image_timestamp");
					int src = CursorUtil.getColumnIndexOrThrow(cursor, "image_src");
					int state = CursorUtil.getColumnIndexOrThrow(cursor, "image_state");
					int scopeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "scope");
					int noteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "note");
					int timestampNote = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp_note");
					int relationItemNumber = CursorUtil.getColumnIndexOrThrow(cursor, "relation_item_number");
					int imageChecksum = CursorUtil.getColumnIndexOrThrow(cursor, "image_checksum");
					int image_serverId = CursorUtil.getColumnIndexOrThrow(cursor, "image_serverId");

					list = new ArrayList<>(cursor.getCount());
					while(cursor.moveToNext()) {

						var timestamp1 = cursor.getString(timestamp);
						var image_src = cursor.getString(src);
						var image_state = cursor.getString(state);
						var scope = cursor.getInt(scopeIndex);
						var relation_item_number = cursor.getString(relationItemNumber);
						var image_checksum = cursor.getString(imageChecksum);
						var image_serverId_ = cursor.getInt(image_serverId);

						ImageRecord image = new ImageRecord(timestamp1, image_src, image_state, scope, relation_item_number, image_checksum, image_serverId_ );

						var id = cursor.isNull(idIndex) ? null : cursor.getInt(idIndex);
						image.setRecordId(id);
						var note = cursor.getString(noteIndex);
						image.setComment(note);
						var timestamp_note = cursor.getString(timestampNote);
						image.setTimestampNote(timestamp_note);

						list.add(image);
					}

				} finally {
					cursor.close();
				}

				return list;
			}

			protected void finalize() {
				query.release();
			}
		});
	}

	/**
	 * Uses the replace adapter, so inserting a record whose key already exists overwrites that row
	 * instead of failing.
	 */
	public void insert(ImageRecord image) {
		this.database.assertNotSuspendingTransaction();
		this.database.beginTransaction();

		try {
			// The write is committed only if setTransactionSuccessful runs; any exception skips
			// it, and endTransaction then rolls back.
			this.replaceAdapter.insert(image);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}

	}

	public void update(ImageRecord image) {
		this.database.assertNotSuspendingTransaction();
		this.database.beginTransaction();

		try {
			// handle returns the number of rows changed, which is not used here, so an update that
			// matches no row finishes silently. A constraint violation aborts the statement, and
			// the transaction rolls back.
			this.updateAdapter.handle(image);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}

	}

	/**
	 * Each distinct image_state appears once, in no guaranteed order; a NULL state shows up as a
	 * single null entry.
	 */
	public LiveData<List<String>> findAllStates() {
		final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT DISTINCT image_state FROM image_table", 0);
		return this.database.getInvalidationTracker().createLiveData(new String[]{"image_table"}, false, new Callable<List<String>>() {
			public List<String> call() {
				Cursor cursor = DBUtil.query(ImageDaoImpl.this.database, query, false, null);

				List<String> list;
				try {
					list = new ArrayList<>(cursor.getCount());
					while(cursor.moveToNext()) {
						// The query selects a single column, so index 0 is always image_state.
						list.add(cursor.getString(0));
					}

				} finally {
					cursor.close();
				}

				return list;
			}

			protected void finalize() {
				query.release();
			}
		});
	}

	public LiveData<ImageRecord> get(final int id) {
		// As in deleteById, binding an integer makes LIKE an exact match on the id's text.
		final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * From image_table where image_id Like ?", 1);
		query.bindLong(1, id);
		return this.database.getInvalidationTracker().createLiveData(new String[]{"image_table"}, false, new Callable<ImageRecord>() {

			public ImageRecord call() {
				Cursor cursor = DBUtil.query(ImageDaoImpl.this.database, query, false, null);

				ImageRecord image = null;

				try {
					int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "image_id");
					int timestamp = CursorUtil.getColumnIndexOrThrow(cursor, "image_timestamp");
					int src = CursorUtil.getColumnIndexOrThrow(cursor, "image_src");
					int state = CursorUtil.getColumnIndexOrThrow(cursor, "image_state");
					int scopeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "scope");
					int noteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "note");
					int timestampNote = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp_note");
					int relationItemNumber = CursorUtil.getColumnIndexOrThrow(cursor, "relation_item_number");
					int imageChecksum = CursorUtil.getColumnIndexOrThrow(cursor, "image_checksum");
					int image_serverId = CursorUtil.getColumnIndexOrThrow(cursor, "image_serverId");

					// Only the first row is mapped. When the id is absent the Callable returns
					// null, and the LiveData emits null instead of a record.
					if (cursor.moveToFirst()) {
						var timestamp1 = cursor.getString(timestamp);
						var image_src = cursor.getString(src);
						var image_state = cursor.getString(state);
						var scope = cursor.getInt(scopeIndex);
						var relation_item_number = cursor.getString(relationItemNumber);
						var image_checksum = cursor.getString(imageChecksum);
						var image_serverId_ = cursor.getInt(image_serverId);

						image = new ImageRecord(timestamp1, image_src, image_state, scope, relation_item_number, image_checksum, image_serverId_ );

						var id = cursor.isNull(idIndex) ? null : cursor.getInt(idIndex);
						image.setRecordId(id);
						var note = cursor.getString(noteIndex);
						image.setComment(note);
						var timestamp_note = cursor.getString(timestampNote);
						image.setTimestampNote(timestamp_note);
					}

				} finally {
					cursor.close();
				}

				return image;
			}

			// Same deferred release as the other read methods: the query is returned to the pool
			// only when the Callable is collected.
			protected void finalize() {
				query.release();
			}
		});
	}
}
