/*
 * Robolectric tests for choosing a background. From the INBOX list's setting menu an activity is
 * started for a result and opened as BackgroundList; the picture chosen there must appear behind
 * the mail list and behind an opened mail. One test taps a built-in image in the grid. The other
 * goes through a gallery pick and a crop, and the screen is recreated before the crop result
 * arrives. The list is stopped while BackgroundList is on top, and backToList brings it back by
 * replaying the result the way the system would.
 */
package app.welneno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.GridView;
import android.widget.LinearLayout;

import app.welneno.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends AppTestBase {

	/**
	 * Kept as a controller so the list can be paused, restarted and resumed around the background
	 * screen.
	 */
	ActivityController<VariableBox> list;
	/**
	 * The request the list started; its intent is reused to hand the result back to the list.
	 */
	ShadowActivity.IntentForResult toBackgrounds;
	ActivityController<BackgroundList> backgroundsScreen;
	BackgroundList backgrounds;

	@Before
	public void openBackgrounds() throws Exception {
		account("isdocomo");
		// One mail is delivered so the list has a row to open later.
		server.deliver(mail("a@example.com", "件名", "本文", "UTF-8", 1700000000000L));
		list = Robolectric.buildActivity(VariableBox.class,
				new Intent(app, VariableBox.class).putExtra("name", "INBOX").putExtra("num", 0)).setup();
		Host.settle();
		// The list's setting menu item starts an activity for a result; that request's intent is
		// then used to open BackgroundList.
		shadowOf(list.get()).clickMenuItem(R.id.setting);
		toBackgrounds = shadowOf(list.get()).getNextStartedActivityForResult();
		backgroundsScreen = Robolectric.buildActivity(BackgroundList.class, toBackgrounds.intent).setup();
		backgrounds = backgroundsScreen.get();
		// Stopping the list matches it going to the background while BackgroundList is on top.
		list.pause().stop();
	}

	/** Back in the list, as the system returns there with the result. */
	void backToList() throws Exception {
		// The order is restart, then the result, then resume, so the list applies the new choice
		// while it becomes visible.
		list.restart();
		shadowOf(list.get()).receiveResult(toBackgrounds.intent, shadowOf(backgrounds).getResultCode(), shadowOf(backgrounds).getResultIntent());
		list.resume();
		Host.settle();
	}

	@Test
	public void aTappedBackgroundIsShownByTheListAndTheMail() throws Exception {
		GridView grid = (GridView) backgrounds.findViewById(R.id.image_grid);
		// The grid holds 18 images. Tapping position 12 must finish with RESULT_OK and store 12 as
		// the background index.
		assertEquals(18, grid.getAdapter().getCount());
		grid.performItemClick(null, 12, 12);
		assertEquals(Activity.RESULT_OK, shadowOf(backgrounds).getResultCode());
		assertEquals(12, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("background", 0));
		backToList();
		// Index 12 is drawn as R.drawable.back2 behind the list.
		assertEquals(R.drawable.back2, shadowOf(listView(list.get()).getBackground()).getCreatedFromResId());

		// The mail opened from row 0 must use the same drawable on its ll01 layout.
		RecievedMail view = tap(list.get(), 0);
		assertEquals(R.drawable.back2, shadowOf(((LinearLayout) view.findViewById(R.id.ll01)).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aCroppedPhotoBecomesTheBackground() throws Exception {
		backgrounds.findViewById(R.id.button_photo).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(backgrounds).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(backgrounds).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

		Intent crop = shadowOf(backgrounds).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// The requested crop size must equal the laid-out size of bg_ll, which must be non-zero.
		int width = backgrounds.findViewById(R.id.bg_ll).getWidth();
		assertTrue(width > 0);
		assertEquals(width, crop.getIntExtra("outputX", 0));
		assertEquals(backgrounds.findViewById(R.id.bg_ll).getHeight(), crop.getIntExtra("outputY", 0));

		// the crop app writes its JPEG where it was asked to
		File out = new File(((Uri) crop.getParcelableExtra("output")).getPath());
		// Writes a small 8x8 JPEG to the requested output file, as the crop app would.
		FileOutputStream jpeg = new FileOutputStream(out);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		jpeg.close();
		// turned while the crop app was open: the new screen takes the result
		backgrounds = backgroundsScreen.recreate().get();
		// The crop result comes with an empty intent and reaches the new instance, so the output
		// path must outlive the recreate.
		shadowOf(backgrounds).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertTrue(backgrounds.isFinishing());
		// -1 in "background" marks a photo background, and its file path is stored in
		// "backgroundStr".
		assertEquals(-1, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("background", 0));
		assertEquals(out.getAbsolutePath(), app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("backgroundStr", null));

		backToList();
		BitmapDrawable shown = (BitmapDrawable) listView(list.get()).getBackground();
		// The list's background must be a bitmap decoded from that very file.
		assertEquals(out.getAbsolutePath(), shadowOf(shown.getBitmap()).getCreatedFromPath());
	}
}
