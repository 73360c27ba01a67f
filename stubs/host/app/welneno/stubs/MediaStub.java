/*
 * Stand-in for the phone's media provider (authority media), which Robolectric lacks, so that
 * MediaStore.Images.Media.insertImage gives a content URI as on a phone: each inserted image is a
 * numbered row whose file the caller writes through openFile.
 */
package app.welneno.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaStub extends ContentProvider {

	private File dir;
	private long next = 1;

	public static void register() {
		Robolectric.buildContentProvider(MediaStub.class).create(MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		try {
			dir = java.nio.file.Files.createTempDirectory("media").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, next++);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return new File(dir, uri.getLastPathSegment()).delete() ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}
}
