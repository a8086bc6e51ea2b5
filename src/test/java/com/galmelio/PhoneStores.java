/*
 * An in-memory ContentProvider: each table is keyed by a URI's path less a trailing numeric id,
 * and each row is a ContentValues. insert appends a row with the next _id and returns the URI with
 * that id; update and query go through rows(), which filters by the id and by one "COLUMN=?"
 * selection. Media and Contacts are separate classes, so each authority gets its own provider and
 * its own tables.
 */
package com.galmelio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The content stores of the app's pre-6.0 phone, in memory: rows per table (a URI's path less a
 * row id), each with an _id. A selection is either none or "COLUMN=?".
 */
public class PhoneStores extends ContentProvider
{
	/** The phone's media store, for the "media" authority. */
	public static class Media extends PhoneStores
	{
	}

	/** The phone's contacts, for the "com.android.contacts" authority. */
	public static class Contacts extends PhoneStores
	{
	}

	/**
	 * Table path to rows, in insert order.
	 */
	private final Map<String, List<ContentValues>> tables = new HashMap<>();

	private static boolean hasId(Uri uri)
	{
		// ".../media/3" has an id; ".../media" has none.
		return uri.getLastPathSegment().matches("\\d+");
	}

	private List<ContentValues> table(Uri uri)
	{
		String path = uri.getPath();
		// "/internal/audio/media/3" and "/internal/audio/media" both map to the table
		// "/internal/audio/media".
		if (hasId(uri))
			path = path.substring(0, path.lastIndexOf('/'));
		return tables.computeIfAbsent(path, p -> new ArrayList<>());
	}

	private List<ContentValues> rows(Uri uri, String selection, String[] selectionArgs)
	{
		List<ContentValues> found = new ArrayList<>();
		for (ContentValues row : table(uri))
		{
			boolean idMatches = !hasId(uri) || uri.getLastPathSegment().equals(row.getAsString("_id"));
			// "title=?" gives the column "title", matched against selectionArgs[0].
			boolean selected = selection == null
					|| selectionArgs[0].equals(value(row, selection.substring(0, selection.indexOf('='))));
			if (idMatches && selected)
				found.add(row);
		}
		return found;
	}

	/**
	 * Column names match without regard to case.
	 */
	private static Object value(ContentValues row, String column)
	{
		for (String key : row.keySet())
			if (key.equalsIgnoreCase(column))
				return row.get(key);
		return null;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		List<ContentValues> table = table(uri);
		ContentValues row = new ContentValues(values);
		// Ids start at 1 and equal the row's position plus one, since no row is ever removed.
		row.put("_id", table.size() + 1);
		table.add(row);
		// The id appended is the table's new size, the same as the _id just stored.
		return ContentUris.withAppendedId(uri, table.size());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		List<ContentValues> found = rows(uri, selection, selectionArgs);
		for (ContentValues row : found)
			row.putAll(values);
		return found.size();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		List<ContentValues> found = rows(uri, selection, selectionArgs);
		Set<String> columns = new LinkedHashSet<>();
		// Without a projection the columns are the union of the found rows' keys, in first-seen
		// order; with no rows the cursor has no columns.
		if (projection != null)
			columns.addAll(List.of(projection));
		else
			for (ContentValues row : found)
				columns.addAll(row.keySet());
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
		for (ContentValues row : found)
		{
			MatrixCursor.RowBuilder builder = cursor.newRow();
			for (String column : columns)
				builder.add(value(row, column));
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		List<ContentValues> found = rows(uri, null, null);
		// The mime_type of the first matching row: the addressed row for an id URI, or the table's
		// first row.
		return found.isEmpty() ? null : (String) value(found.get(0), "mime_type");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}
}
