/*
 * Serves a set of SQLite tables through Android's ContentProvider interface, choosing a table for
 * each call by matching the URI against the matcher from EnterpriseUris.getUriMatcher(). Most
 * tables have two match codes: one reads a row id from the second path segment and limits the
 * statement to _id=<id>, the other addresses the whole table. query returns a cursor tagged with
 * the request URI, while insert, update and delete write and then call notifyChange on that URI
 * plus, for some tables, the history, message and session-view URIs. bulkInsert repeats insert
 * inside a transaction, and writeRow is an insert variant that replaces by default. Failed
 * database calls are passed with the SQL parts and schema version to
 * PortApplication.getEngine().reportError.
 */
package com.ellazo.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.ellazo.PortApplication;

import app.cursor.EnterpriseUris;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class EllazoProvider extends ContentProvider {
	/**
	 * Set in onCreate; every CRUD method asks it for a handle through readDatabase or
	 * writeDatabase, so no method here works before onCreate has run.
	 */
	PortDatabase dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new PortDatabase(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The matcher is fetched again on every call; the numeric codes it returns are the only
		// thing the switch below branches on.
		UriMatcher matcher = EnterpriseUris.getUriMatcher();
		int ret = -1;
		String groupBy = null;
		String having = null;
		ret = matcher.match(url);
		
		// Codes that add an _id filter take the id from getPathSegments().get(1). For a path with
		// the segments a/42 that is "42", giving the clause _id=42. The id is pasted in as text,
		// so it must already be a plain number.
		switch (ret) {
		case 13380:
			// SQLiteQueryBuilder joins this appended clause and the caller's selection with AND,
			// so a caller filter can only narrow the single row, never widen it.
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			qb.setTables("records");
			break;
		case 13381:
			qb.setTables("records");
			break;
		case 13370:
			qb.setTables("remote");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		case 13371:
			qb.setTables("remote");
			break;
		case 13373:
			qb.setTables("session");
			// The default order applies only when the caller passed null or an empty string; an
			// explicit sortOrder always wins.
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "last_time_connect DESC";
			}
			break;
		case 13366:
			qb.setTables("message");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		case 13364:
			qb.setTables("newhistory");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		case 13365:
			qb.setTables("newhistory");
			break;
		case 13372:
			qb.setTables("session");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		case 13375:
			qb.setTables("view_session");
			break;
		case 13374:
			qb.setTables("view_session");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		case 13376:
			qb.setTables("view_history");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		case 13377:
			qb.setTables("view_history");
			// Grouping on _group collapses view_history to one row per _group value. The other two
			// view_history codes return either one row by id or the ungrouped view.
			groupBy = "_group";
			break;
		case 13384:
			qb.setTables("view_history");
			break;

		case 13367:
			qb.setTables("message");
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "messagetime ASC";
			}
			break;

		case 13362:
			qb.setTables("account");

			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;

		case 13363:
			qb.setTables("account");
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "";
			}
			break;

		case 13388:
			qb.setTables("tpaccount");
			break;

		case 13387:
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			qb.setTables("tpaccount");
			break;
		case 13383:
			qb.setTables("subscribe");
			break;
		case 13382:
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			qb.setTables("subscribe");
			break;
			
		case 13368:
			qb.setTables("version");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		case 13369:

			qb.setTables("version");

			break;
		case 13385:
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			qb.setTables("cextension");
			break;

		case 13386:
			qb.setTables("cextension");
			break;
		case 13378:
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			qb.setTables("callrule");
			break;

		case 13379:
			qb.setTables("callrule");
			break;
		case 13389:
			qb.setTables("pbxgroup");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		case 13390:
			qb.setTables("pbxgroup");
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "messagetime ASC";
			}
			break;
		case 13391:
			qb.setTables("pbxcontact");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		case 13392:
			qb.setTables("pbxcontact");
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "messagetime ASC";
			}
			break;

		case 13393:
			qb.setTables("pbxphone");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		case 13394:
			qb.setTables("pbxphone");
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "messagetime ASC";
			}
			break;
		case 13395:
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			qb.setTables("dndrule");
			break;
		case 13396:
			qb.setTables("dndrule");
			break; 
		case 13397:
			qb.setTables("pbxExtension");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		case 13398:
			qb.setTables("pbxExtension");
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "extnumber ASC";
			}
			break;
		case 13399:
			qb.setTables("ykenergy");
			break;
		case 13400:
			qb.setTables("ykenergy");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break; 
		// An unmatched URI sets neither a table nor a filter. If the query then throws, the catch
		// below reports it and the method returns null.
		default:
			break;
		}

		// Reads use the helper's read handle; insert, update, delete and writeRow all use
		// writeDatabase instead.
		SQLiteDatabase db = dbHelper.readDatabase();		
		Cursor c = null;
		try {
			 c = qb.query(db, projection, selection, selectionArgs, groupBy, having,
					sortOrder);
			// Registering the request URI means this cursor is told to reload whenever insert,
			// update or delete later calls notifyChange on a URI that matches it.
			c.setNotificationUri(getContext().getContentResolver(), url);
		} catch (Exception e) {
			String dbVersion = "";
			try {
				// Appending the int to an empty string turns it into text, e.g. version 12 becomes
				// "12".
				dbVersion += db.getVersion();
			} catch (Exception e2) {
				dbVersion = e2.toString();
			}
			String logMessage = "selection="+selection+"|groupby="+groupBy+"|having="+having+"|orderBy="+sortOrder+"|projection="+Arrays.toString(projection)+"|selectionArgs="+Arrays.toString(selectionArgs)+"|uri="+url+"|Exception="+e.toString()+"|dbVersion="+dbVersion;
			PortApplication.getEngine().reportError("query failed", logMessage);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is declared for any URI; the resolver receives null for every request.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		String table = "";
		UriMatcher matcher = EnterpriseUris.getUriMatcher();
		int ret = -1;
		ret = matcher.match(uri);
		// The request URI is always notified. Some tables add related URIs: for example, a remote
		// insert also notifies the history and session-view URIs, so lists built on those are
		// refreshed too.
		List<Uri> notifyUris = new ArrayList<Uri>();
		// only the extension table replaces existing rows, all others are plain inserts
		boolean bReplace = false;
		switch (ret) {
		case 13381: {
			notifyUris.add(uri);
			table = "records";
			break;
		}
		case 13371: {
			notifyUris.add(uri);
			notifyUris.add(PortDatabase.HistoryColumns.contentUri);
			notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
			table = "remote";
			break;
		}
		case 13373: {
			notifyUris.add(uri);
			table = "session";
			break;
		}
		case 13365: {
			notifyUris.add(uri);
			notifyUris.add(PortDatabase.HistoryColumns.contentUri);
			table = "newhistory";
			break;
		}
		case 13367: {
			notifyUris.add(uri);
			notifyUris.add(PortDatabase.MessageColumns.contentUri);
			notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
			table = "message";
			break;
		}
		case 13363:
			notifyUris.add(uri);
			table = "account";
			break;

		case 13388:
			notifyUris.add(uri);
			table = "tpaccount";
			break;

		case 13369:
			notifyUris.add(uri);
			table = "version";
			break;
		case 13386:
			notifyUris.add(uri);
			table = "cextension";
			break;
		case 13379:
			notifyUris.add(uri);
			table = "callrule";
			break;
		case 13383:
			notifyUris.add(uri);
			table = "subscribe";
			break;
		case 13390:
			notifyUris.add(uri);
			table = "pbxgroup";
			break;
		case 13392:
			notifyUris.add(uri);
			table = "pbxcontact";
			break;
		case 13394:
			notifyUris.add(uri);
			table = "pbxphone";
			break;
		case 13395:
			notifyUris.add(uri);
			table = "dndrule";
			break;
		case 13396:
			notifyUris.add(uri);
			table = "dndrule";
			break;
		// Both pbxExtension codes insert into the whole table, and only these set bReplace; the id
		// in a 13397 URI is not used for the insert.
		case 13397:
		case 13398:
			notifyUris.add(uri);
			table = "pbxExtension";
			bReplace = true;
			break;
		default:
			// Unlike query, which falls through silently, an unmatched insert throws. Inside
			// bulkInsert this exception is caught and ends the batch.
			throw new IllegalArgumentException("Invalidate URI " + uri);
		}

		SQLiteDatabase db = dbHelper.writeDatabase();

		long rowID = 0;
		if (bReplace) {
			// replace runs INSERT OR REPLACE: a row that conflicts on a unique key is removed and
			// the new values are inserted. Like insert, it returns the new rowid, or -1 on
			// failure.
			rowID = db.replace(table, null, contentvalues);
		} else  {
			rowID = db.insert(table, null, contentvalues);
		}

		// The id is appended even on failure. Rowid 7 gives ".../7", but a failed insert gives
		// ".../-1"; bulkInsert relies on that trailing number to count successes.
		Uri url = ContentUris.withAppendedId(uri, rowID);
		// Notifications go out only for a positive rowid. The new row's own URI is added last, so
		// observers of that exact row are told as well.
		if (rowID > 0) {
			notifyUris.add(url);
			Iterator<Uri> iter = notifyUris.iterator();
			while (iter.hasNext()) {
				getContext().getContentResolver().notifyChange(iter.next(), null);
			}
		} else {
			String dbVersion = "";
			try {
				dbVersion += db.getVersion();
			} catch (Exception e) {
				dbVersion = e.toString();
			}
			// A failed insert is reported rather than thrown; the caller still receives the URI
			// ending in the failing rowid.
			String logMessage = "uri="+uri.toString()+"|contentValues="+(contentvalues!=null?contentvalues.toString():null)+"|dbVersion="+dbVersion;
			PortApplication.getEngine().reportError("insert failed", logMessage);
		}
		return url;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] allValues) {
		// A null array throws here, before the transaction and its catch, so the error reaches the
		// caller unreported.
		int numRows = allValues.length;
		List<Uri> notifyUris = new ArrayList<Uri>();

		SQLiteDatabase db = dbHelper.writeDatabase();
		int inserted = 0;
		// Each row goes through insert(), which matches the URI again and notifies per row; the
		// transaction only groups the writes on this handle.
		db.beginTransaction();
		try {
			for (int i = 0; i < numRows; i++) {
				// parseId reads the last path segment: ".../7" counts as inserted, while ".../-1"
				// is skipped without ending the loop.
				if (ContentUris.parseId(insert(uri, allValues[i])) > 0) {
					inserted++;
				}
				// When another thread waits for the database, this commits the work done so far
				// and starts a new transaction. A later failure then rolls back only the rows
				// written since the last yield.
				db.yieldIfContendedSafely();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Any exception, including an unmatched URI thrown by insert, makes the method return
			// 0, whatever had been counted before.
			inserted = 0;
			String msg = "tableName="+uri+"|e="+e.toString();
			PortApplication.getEngine().reportError("bulkInsert", msg);
		} finally {
			// endTransaction commits if setTransactionSuccessful was reached and rolls back
			// otherwise.
			db.endTransaction();
		}
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		String tableName = "";
		UriMatcher matcher = EnterpriseUris.getUriMatcher();
		String key = "";
		int ret = -1;
		ret = matcher.match(uri);

		List<Uri> notifyUris = new ArrayList<Uri>();
		// The request URI is notified in every case; the cases below only add related URIs.
		notifyUris.add(uri);
		// Id cases rewrite the where clause and most then fall through to the matching table case
		// without a break. With id 5 and where "read=0" the clause becomes "_id=5 AND (read=0)";
		// with an empty where it is just "_id=5".
		switch (ret) {
		case 13380:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		// Reached both directly and by falling through from 13380, so both record codes share this
		// table name.
		case 13381:
			tableName = "records";
			break;
		case 13370:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			notifyUris.add(PortDatabase.HistoryColumns.contentUri);
			notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
			tableName = "remote";
			break;
		case 13371:
			notifyUris.add(PortDatabase.HistoryColumns.contentUri);
			notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
			tableName = "remote";
			break;
		case 13372:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
		// 13372 falls through to here after adding the session-view URI, while a 13373 update
		// notifies only the request URI.
		case 13373:
			tableName = "session";
			break;
		case 13366:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			notifyUris.add(PortDatabase.MessageColumns.contentUri);
			notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
			tableName = "message";
			break;
		case 13364:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			notifyUris.add(PortDatabase.HistoryColumns.contentUri);
			tableName = "newhistory";
			break;
		case 13365:
			notifyUris.add(PortDatabase.HistoryColumns.contentUri);
			tableName = "newhistory";
			break;
		case 13367:
			notifyUris.add(PortDatabase.MessageColumns.contentUri);
			notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
			tableName = "message";
			break;
		case 13362:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13363:
			tableName = "account";
			break;
		case 13387:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13388:
			tableName = "tpaccount";
			break;
		case 13368:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13369:
			tableName = "version";
			break;
		case 13385:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13386:
			tableName = "cextension";
			break;
		case 13378:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13379:
			tableName = "callrule";
			break;
		case 13395:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13396:
			tableName = "dndrule";
			break;
		case 13389:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13390:
			tableName = "pbxgroup";
			break;
		case 13391:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13392:
			tableName = "pbxcontact";
			break;
		case 13397:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13398:
			tableName = "pbxExtension";
			break;
		case 13393:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13394:
			tableName = "pbxphone";
			break;
		case 13382:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13383:
			tableName = "subscribe";
			break;
		default:
			throw new IllegalArgumentException("Invalidate URI " + uri);
		}

		SQLiteDatabase db = dbHelper.writeDatabase();
		int count = 0;
		
		try {
			// db.update returns the number of rows changed. If it throws, count stays 0, the error
			// is reported and nothing is notified.
			count = db.update(tableName, values, where, whereArgs);
		} catch (Exception e) {
			String dbVersion = "";
			try {
				dbVersion += db.getVersion();
			} catch (Exception e2) {
				dbVersion = e2.toString();
			}
			String logMessage = "tableName="+tableName+"|where="+where+"|contentValues="+(values!=null?values.toString():null)+"|whereArgs="+Arrays.toString(whereArgs)+"|dbVersion="+dbVersion;
			PortApplication.getEngine().reportError("update failed", logMessage);
		}
		// Notifications are sent only when at least one row changed, so an update that matches no
		// rows refreshes no observers.
		if (count > 0) {

			Iterator<Uri> iter = notifyUris.iterator();
			while (iter.hasNext()) {
				getContext().getContentResolver().notifyChange(iter.next(), null);
			}

		}
		return count;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		String tableName = "";
		UriMatcher matcher = EnterpriseUris.getUriMatcher();
		// The write handle is obtained before the URI is matched, so it is requested even for a
		// URI that then throws.
		SQLiteDatabase db = dbHelper.writeDatabase();
		int ret = -1;
		String key = "";
		ret = matcher.match(uri);
		List<Uri> notifyUris = new ArrayList<Uri>();
		notifyUris.add(uri);
		// Whole-table codes keep the caller's where as given; SQLiteDatabase.delete with a null
		// where removes every row of the table.
		switch (ret) {

		// Session deletes also notify SessionColumns.contentUri and the session-view URI next to
		// the request URI.
		case 13373:
			tableName = "session";
			notifyUris.add(PortDatabase.SessionColumns.contentUri);
			notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
			break;
		case 13372:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			tableName = "session";
			notifyUris.add(PortDatabase.SessionColumns.contentUri);
			notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
			break;
		case 13364:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			tableName = "newhistory";
			notifyUris.add(PortDatabase.HistoryColumns.contentUri);
			break;
		case 13365:
			tableName = "newhistory";
			notifyUris.add(PortDatabase.HistoryColumns.contentUri);
			break;

		case 13367:
			tableName = "message";
			notifyUris.add(PortDatabase.MessageColumns.contentUri);
			notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
			break;
		case 13366:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			tableName = "message";
			notifyUris.add(PortDatabase.MessageColumns.contentUri);
			notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
			break;
		case 13370:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			tableName = "remote";
			notifyUris.add(PortDatabase.HistoryColumns.contentUri);
			notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
			break;
		case 13371:
			tableName = "remote";
			notifyUris.add(PortDatabase.HistoryColumns.contentUri);
			notifyUris.add(PortDatabase.ViewSessionColumns.contentUri);
			break;
		// Account deletes notify only the request URI, as do the later cases that fall through to
		// a shared table.
		case 13363:
			tableName = "account";
			break;
		case 13362:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			tableName = "account";
			break;
		case 13387:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13388:
			tableName = "tpaccount";
			break;
		case 13369:
			tableName = "version";
			break;
		case 13368:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			tableName = "version";
			break;
		case 13385:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13386:
			tableName = "cextension";
			break;
		case 13378:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13379:
			tableName = "callrule";
			break;
		case 13395:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13396:
			tableName = "dndrule";
			break;
		case 13397:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13398:
			tableName = "pbxExtension";
			break;
		case 13393:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13394:
			tableName = "pbxphone";
			break;
		case 13391:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13392:
			tableName = "pbxcontact";
			break;
		case 13389:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13390:
			tableName = "pbxgroup";
			break;
		case 13382:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13383:
			tableName = "subscribe";
			break;
		case 13380:
			key = uri.getPathSegments().get(1);
			where = "_id=" + key + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		case 13381:
			tableName = "records";
			break;
		default:
			throw new IllegalArgumentException("Invalidate URI " + uri);
		}

		int count = 0;
		
		try {
			// On an exception count stays 0 and the failure is reported, not thrown.
			count = db.delete(tableName, where, whereArgs);
		} catch (Exception e) {
			String dbVersion = "";
			try {
				dbVersion += db.getVersion();
			} catch (Exception e2) {
				dbVersion = e2.toString();
			}
			String logMessage = "uri="+uri.toString()+"|tableName="+tableName+"|where="+where+"|whereArgs="+Arrays.toString(whereArgs)+"|dbVersion="+dbVersion;
			PortApplication.getEngine().reportError("delete failed", logMessage);
		}
		// Unlike update, delete notifies without checking count, so observers are told even when
		// nothing was removed or the delete failed.
		Iterator<Uri> iter = notifyUris.iterator();
		while (iter.hasNext()) {
			getContext().getContentResolver().notifyChange(iter.next(), null);
		}
		return count;
	}
	/**
	 * Writes one row for the pbx and ykenergy URIs. It replaces on conflict only for pbxExtension,
	 * inserts otherwise, and notifies the URI only on success. Nothing is returned, so a failed
	 * write can be seen only by re-querying.
	 */
	protected void writeRow(Uri url, ContentValues contentvalues) {
		String table = "";
		UriMatcher matcher = EnterpriseUris.getUriMatcher();
		List<Uri> notifyUris = new ArrayList<Uri>();
		SQLiteDatabase db = dbHelper.writeDatabase();
		int match = matcher.match(url);
		// Starts as true, so only the two pbxExtension cases keep replace; every other matched
		// case clears it.
		boolean bReplace = true;
		switch (match) {
		case 13397:
			notifyUris.add(url);
			table = "pbxExtension";
			break;
		case 13398:
			notifyUris.add(url);
			table = "pbxExtension";
			break;
		case 13390:
			notifyUris.add(url);
			table = "pbxgroup";
			bReplace = false;
			break;
		case 13392:
			notifyUris.add(url);
			table = "pbxcontact";
			bReplace = false;
			break;
		case 13394:
			notifyUris.add(url);
			table = "pbxphone";
			bReplace = false;
			break;
		// Both ykenergy codes are accepted here and in query, but insert, update and delete throw
		// for them. Writing this table goes through this method.
		case 13400:
			notifyUris.add(url);
			table = "ykenergy";
			bReplace = false;
			break;
		case 13399:
			notifyUris.add(url);
			table = "ykenergy";
			bReplace = false;
			break;
		default:
			// Unmatched URIs raise android.database.SQLException with the text "not match" instead
			// of the IllegalArgumentException used elsewhere.
			throw new SQLException("not match");
		}
		long rowID;
		// The second argument names the column SQLite sets to NULL when contentvalues is empty, so
		// that a row can still be inserted.
		if (bReplace)
			rowID = db.replace(table, "null", contentvalues);
		else
			rowID = db.insert(table, "null", contentvalues);
		// Only a positive rowid sends the notification; a failed replace or insert returns -1 here
		// and is neither reported nor thrown.
		if (rowID > 0) {
			Iterator<Uri> iter = notifyUris.iterator();
			while (iter.hasNext()) {
				getContext().getContentResolver().notifyChange(iter.next(), null);
			}
		}
	}
}
