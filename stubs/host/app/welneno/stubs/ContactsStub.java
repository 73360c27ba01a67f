/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: one SQLite table (data1 = mail address, display_name) that runs each query with the given
 * projection, selection, arguments and order, and takes inserts. Email.DISPLAY_NAME (data4), the
 * address's own name, reads as the contact's name.
 */
package app.welneno.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class ContactsStub extends ContentProvider {

	private SQLiteDatabase db;

	/** Registers the provider for this test's application and adds name/address rows to it. */
	public static void register(String... nameAddressPairs) {
		ContactsStub stub = Robolectric.buildContentProvider(ContactsStub.class).create(ContactsContract.AUTHORITY).get();
		for (int i = 0; i + 1 < nameAddressPairs.length; i += 2) {
			ContentValues values = new ContentValues();
			values.put("display_name", nameAddressPairs[i]);
			values.put("data1", nameAddressPairs[i + 1]);
			stub.insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, values);
		}
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table contacts (_id integer primary key autoincrement, data1 text, display_name text)");
		db.execSQL("create view emails as select _id, data1, display_name, display_name as data4 from contacts");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("emails", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, Long.toString(db.insert("contacts", null, values)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("contacts", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("contacts", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
