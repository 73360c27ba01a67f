/*
 * Walks through a first start. The launcher opens VariableBox on INBOX, which shows nothing
 * because no account is stored, and opens Setting. Saving there with push on starts IdleService;
 * back in the list, the two delivered mails sync, newest first. A second VariableBox built
 * afterwards must not open Setting again.
 */
package app.welneno;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.welneno.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

	@Test
	public void firstStartOpensSettingThenTheListSyncs() throws Exception {
		// Two mails wait on the server before any account exists.
		deliver(2);
		WelnenoPlus2Activity launcher = Robolectric.buildActivity(WelnenoPlus2Activity.class).setup().get();
		Intent toList = shadowOf(launcher).getNextStartedActivity();
		assertEquals(VariableBox.class.getName(), toList.getComponent().getClassName());
		assertEquals("INBOX", toList.getStringExtra("name"));
		ActivityController<VariableBox> list = Robolectric.buildActivity(VariableBox.class, toList).setup();
		Host.settle();
		assertNotNull(list.get().findViewById(R.id.mainll));
		// With no account stored, the first sync yields no rows.
		assertEquals(0, list.get().LIBs.size());

		// isFirst unset: Setting opens; the user stores the account there
		Setting setting = Host.next(list.get(), Setting.class);
		// The list is stopped while Setting is on top, and restarted after the save.
		list.pause().stop();
		setting.userET.setText(USER);
		setting.passwordET.setText(PASSWORD);
		setting.auRB.setChecked(true);
		setting.pushCB.setChecked(true);
		setting.saveB.performClick();
		assertEquals(1, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("isau", 0));
		assertEquals(PASSWORD, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("password", null));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("use_push", false));
		// Saving with push checked must start IdleService.
		assertEquals(IdleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		list.restart().resume();
		Host.settle();
		assertEquals(2, list.get().LIBs.size());
		// Row 0 holds the newer mail, 件名2.
		assertEquals("件名2", list.get().LIBs.get(0).getSubject());
		// The ListView is the third child of mainll; its adapter must show both rows.
		assertEquals(2, ((ListView) ((LinearLayout) list.get().findViewById(R.id.mainll)).getChildAt(2)).getAdapter().getCount());

		// leaving the list cleared isFirst: the next start opens no Setting
		VariableBox again = Robolectric.buildActivity(VariableBox.class, toList).setup().get();
		Host.settle();
		// Nothing started means Setting was not opened this time.
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
