/*
 * Resolves each content URI to a table and runs the query, insert, update or delete on the
 * database from DBOpenHelper. The table() check runs before any database work, so an unknown URI
 * throws IllegalArgumentException in every method. Each successful write then notifies observers
 * of that same URI, so cursors watching it can reload.
 */
package com.velvetor.dbprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the tables of DBOpenHelper at content://com.velvetor.dbprovider/&lt;table&gt;. Columns come
 * back in table order when no projection is given.
 */
public class DBProvider extends ContentProvider {
	private DBOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DBOpenHelper(getContext(), DBMeta.DB_VERSION);
		return true;
	}

	private String table(Uri uri) {
		if (!DBMeta.URI_LIST.contains(uri))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return uri.getLastPathSegment();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		// SQLiteDatabase.insert gives -1 when the row could not be written, so observers are not
		// notified and the caller gets null.
		if (id < 0)
			return null;
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		// Observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The MIME type is the directory type with the table name appended.
		return "vnd.android.cursor.dir/vnd.velvetor." + table(uri);
	}
}
