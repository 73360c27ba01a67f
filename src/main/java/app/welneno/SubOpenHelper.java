package app.welneno;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * One database per folder table name, shared by every caller of that name. The table carries the
 * name itself, as the callers' SQL addresses it.
 */
public class SubOpenHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;
	private static final Map<String, SubOpenHelper> instances = new HashMap<String, SubOpenHelper>();

	private final String table;

	private SubOpenHelper(Context context, String name) {
		super(context, name + ".db", null, DB_VERSION);
		table = name;
	}

	public static synchronized SubOpenHelper getInstance(Context context, String name) {
		SubOpenHelper helper = instances.get(name);
		if (helper == null) {
			helper = new SubOpenHelper(context.getApplicationContext(), name);
			instances.put(name, helper);
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table \"" + table + "\" (_id integer primary key autoincrement,"
				+ " from1 text, subject text, body text, num integer, date text,"
				+ " seen integer, to1 text, uid integer, html text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
