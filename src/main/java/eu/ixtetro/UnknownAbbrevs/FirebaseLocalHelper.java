/*
 * Defines the local SQLite database file at version 1, with nine tables for abbreviations,
 * answers, sync candidates, their Begin/End areas, methods with their params, and handled
 * notification IDs. The constructor calls getWritableDatabase at once, so onCreate runs during
 * construction on a fresh install and onOpen runs on every open. onCreate builds all nine tables.
 * onOpen then reruns IF NOT EXISTS forms of Methods, Params and NotifHandled, so a database file
 * that lacks them gets them without a version bump. onUpgrade is empty.
 */
package eu.ixtetro.UnknownAbbrevs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FirebaseLocalHelper extends SQLiteOpenHelper {

	/**
	 * Locrefnum may be null here, while SyncCandidates below declares the same column not null.
	 */
	private final String DATABASE_CREATE_1 = 
			"create table Abbrevs (ID integer primary key autoincrement, " +
					"Name text not null, " +
					"Created unsigned big int not null, " +
					"Locrefnum bigint null, " +
					"NodeKey text)";

	private final String DATABASE_CREATE_2 =
			"create table Answers (ID integer primary key autoincrement, " +
					"Name text not null, " +
					"Created unsigned big int not null, " +
					"NodeKey text)";

	private final String DATABASE_CREATE_3 =
			"create table SyncCandidates (ID integer primary key autoincrement, " +
					"Name text not null, " +
					"Created unsigned big int not null, " +
					"Locrefnum bigint  not null, " +
					"NodeKey text)";

	/**
	 * Each area row is one Begin/End pair; the three area tables share this layout.
	 */
	private final String DATABASE_CREATE_4
			= "create table AbbrevsAreas (ID integer primary key autoincrement, "
					+ "Begin unsigned big int not null, "
					+ "End unsigned big int not null)";

	private final String DATABASE_CREATE_5
			= "create table AnswersAreas (ID integer primary key autoincrement, "
					+ "Begin unsigned big int not null, "
					+ "End unsigned big int not null)";

	private final String DATABASE_CREATE_6
			= "create table SyncCandidatesAreas (ID integer primary key autoincrement, "
					+ "Begin unsigned big int not null, "
					+ "End unsigned big int not null)";

	private final String DATABASE_CREATE_7
			= "create table Methods (ID integer primary key autoincrement, "
					+ "Name text not null)";
					
	/**
	 * MethodID holds a Methods ID only by convention: no foreign key is declared, so SQLite does
	 * not check that the row exists.
	 */
	private final String DATABASE_CREATE_8
			= "create table Params (ID integer primary key autoincrement, "
					+ "Type text not null, "
					+ "Value text not null, "
					+ "Place text not null, "
					+ "MethodID integer)";

	/**
	 * Must stay identical to DATABASE_CREATE_7 (and the 8 and 9 pairs likewise), or a database
	 * built by onCreate and one patched by onOpen would end up with different schemas.
	 */
	private final String DATABASE_CREATE_7_IF_NOT_EXISTS
			= "CREATE TABLE IF NOT EXISTS Methods (ID integer primary key autoincrement, "
			+ "Name text not null)";

	private final String DATABASE_CREATE_8_IF_NOT_EXISTS
			= "CREATE TABLE IF NOT EXISTS Params (ID integer primary key autoincrement, "
			+ "Type text not null, "
			+ "Value text not null, "
			+ "Place text not null, "
			+ "MethodID integer)";

	private final String DATABASE_CREATE_9
			= "create table NotifHandled (ID integer primary key autoincrement, "
			+ "NotifID text not null)";

	private final String DATABASE_CREATE_9_IF_NOT_EXISTS
			= "CREATE TABLE IF NOT EXISTS NotifHandled (ID integer primary key autoincrement, "
			+ "NotifID text not null)";
	

	public FirebaseLocalHelper(Context context) {
		// Raising the version number would send existing files to onUpgrade, which does nothing
		// here, so no table would change.
		super(context, "FirebaseLocalDB.db", null, 1);		
		// Opening here forces onCreate and onOpen to run now rather than on the first query;
		// getWritableDatabase throws if the file cannot be opened or created.
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet. The order of the nine statements
		// does not matter, since no table references another.
		db.execSQL(DATABASE_CREATE_1);
		db.execSQL(DATABASE_CREATE_2);
		db.execSQL(DATABASE_CREATE_3);
		db.execSQL(DATABASE_CREATE_4);
		db.execSQL(DATABASE_CREATE_5);
		db.execSQL(DATABASE_CREATE_6);
		db.execSQL(DATABASE_CREATE_7);
		db.execSQL(DATABASE_CREATE_8);
		db.execSQL(DATABASE_CREATE_9);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// tables added after the first release are created on open if missing
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		// On a fresh install this runs after onCreate, so the IF NOT EXISTS statements then find
		// the tables and do nothing.
		super.onOpen(db);
		db.execSQL(DATABASE_CREATE_7_IF_NOT_EXISTS);
		db.execSQL(DATABASE_CREATE_8_IF_NOT_EXISTS);
		db.execSQL(DATABASE_CREATE_9_IF_NOT_EXISTS);
	}
}
