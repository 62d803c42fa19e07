package com.dorralia.craigslist.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes the app's database from the bundled SQL asset on first run and holds it open for CraigsDB.
 */
public class DataBaseHelper {

	private static final String DB_NAME = "craigs.db";
	/**
	 * Schema and data: each statement ends in ";" at the end of a line.
	 */
	private static final String DB_ASSET = "craigs.sql";

	private final Context myContext;
	private SQLiteDatabase myDataBase;

	public DataBaseHelper(Context context) {
		this.myContext = context;
	}

	/**
	 * Creates the database from the asset unless it already exists; a failed creation leaves no
	 * file behind.
	 */
	public void createDataBase() throws IOException {
		File dbFile = myContext.getDatabasePath(DB_NAME);
		// An existing file is never rebuilt, so a changed asset reaches only devices without the
		// file.
		if (dbFile.exists()) {
			return;
		}
		String sql = readAsset();
		// The databases folder may not exist yet on first run.
		dbFile.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		boolean created = false;
		try {
			db.beginTransaction();
			// Splits where a ";" ends a line, with any white space between: "a;\n\nb;\n" gives "a"
			// and "b", while a ";" inside a line stays in its statement.
			for (String statement : sql.split(";\\s*\n")) {
				// White-space-only pieces between statements are skipped.
				if (statement.trim().length() > 0) {
					db.execSQL(statement);
				}
			}
			db.setTransactionSuccessful();
			created = true;
		} finally {
			db.endTransaction();
			db.close();
			// Any failing statement removes the half-built file, so the next run starts over.
			if (!created) {
				dbFile.delete();
			}
		}
	}

	public void openDataBase() throws SQLException {
		myDataBase = SQLiteDatabase.openDatabase(myContext.getDatabasePath(DB_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	public SQLiteDatabase getDataBase() {
		return myDataBase;
	}

	public boolean isOpenDataBase() {
		return myDataBase != null && myDataBase.isOpen();
	}

	public void close() {
		if (myDataBase != null) {
			myDataBase.close();
		}
	}

	private String readAsset() throws IOException {
		InputStream in = myContext.getAssets().open(DB_ASSET);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
