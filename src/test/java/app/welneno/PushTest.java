/*
 * Robolectric tests for push mail. They cover IdleService catching up on mail and then waiting in
 * IMAP IDLE, with notifications whose sound and vibration come from the Ringtone preference
 * screen. They also cover the broadcast receiver starting and stopping that service by the
 * use_push setting and the network, and the boot receiver scheduling a repeating alarm that starts
 * ImapIdleService. The services work on their own threads, so the tests poll with short sleeps:
 * awaitNotification idles the main looper and scans posted notifications, and inIdle looks for a
 * thread blocked inside IMAPFolder.idle.
 */
package app.welneno;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

	/**
	 * The text that follows the new-mail count in a notification; every test here matches "1" +
	 * this text, so the match means exactly one new mail.
	 */
	static final String COUNT_TEXT = "\u4ef6\u306e\u65b0\u7740\u30e1\u30c3\u30bb\u30fc\u30b8\u304c\u3042\u308a\u307e\u3059\u3002";

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Runs the main looper until the notification with that count text is posted. */
	Notification awaitNotification(String text) throws Exception {
		// Up to 1000 rounds of 20 ms each, so about 20 seconds plus looper time, before the test
		// fails.
		for (int i = 0; i < 1000; i++) {
			// Idling the main looper runs whatever has been queued on the main thread before the
			// posted notifications are read.
			shadowOf(Looper.getMainLooper()).idle();
			for (Notification n : shadowOf(notifications()).getAllNotifications()) {
				// The whole text must be equal, so a count of 2 with the same suffix does not
				// match.
				if (text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
					return n;
				}
			}
			// Gives the service's own threads time to fetch and post.
			Thread.sleep(20);
		}
		throw new AssertionError("no such notification");
	}

	@Test
	public void idleLoadsNewMailAndNotifiesAsRingtoneSays() throws Exception {
		// Flow: set the ringtone preferences, store two mails, then deliver a third while no
		// service runs, start the service, push twice, restart it and push once more, checking the
		// row count each time.
		account("isdocomo");
		// Ringtone: sound on with a picked ringtone, vibration on
		Ringtone settings = Robolectric.buildActivity(Ringtone.class).setup().get();
		((CheckBoxPreference) settings.findPreference("use_sound")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("use_vibrate")).setChecked(true);
		Uri tone = Uri.parse("content://media/internal/audio/media/5");
		// Position 2 on the screen must be the ringtone preference, because the next assertion
		// expects its click to have launched the system ringtone picker.
		settings.getPreferenceScreen().onItemClick(null, null, 2, 0);
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		// Returning the picker's result with the picked URI makes the preference save it under
		// "ringtone", as the following assertion checks.
		shadowOf(settings).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("ringtone", null));

		deliver(2);
		open("INBOX", 0);
		// one arrives while the service is not running
		server.deliver(mail("late@example.com", "遅れて", "本文", "UTF-8", 1700005000000L));
		// Creating the service is enough to start it; its first notification reports the one mail
		// missed while it was down, so the inbox grows from 2 to 3 rows and the notification's
		// when is that mail's sent date.
		ServiceController<IdleService> service = Robolectric.buildService(IdleService.class).create();
		Notification caughtUp = awaitNotification("1" + COUNT_TEXT);
		assertEquals(3, rows("inbox"));
		assertEquals(1700005000000L, caughtUp.when);
		assertEquals(tone, caughtUp.sound);
		assertTrue((caughtUp.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals("WelnenoPlus", caughtUp.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(WelnenoPlus2Activity.class.getName(),
				shadowOf(caughtUp.contentIntent).getSavedIntent().getComponent().getClassName());

		// then IDLE: a new arrival is loaded and announced
		for (int i = 0; i < 500 && !inIdle(); i++) {
			Thread.sleep(20);
		}
		// The earlier notification has the same text, so it is cancelled first; otherwise
		// awaitNotification would return it at once.
		notifications().cancelAll();
		server.deliver(mail("push@example.com", "プッシュ", "本文", "UTF-8", 1700006000000L));
		Notification pushed = awaitNotification("1" + COUNT_TEXT);
		assertEquals(1700006000000L, pushed.when);
		assertEquals(4, rows("inbox"));
		// After the push, oldmsgcount in the INBOX preferences matches the 4 stored rows.
		assertEquals(4, app.getSharedPreferences("INBOX", Context.MODE_PRIVATE).getInt("oldmsgcount", 0));
		// and so is the next one
		for (int i = 0; i < 500 && !inIdle(); i++) {
			Thread.sleep(20);
		}
		notifications().cancelAll();
		server.deliver(mail("push2@example.com", "二通目", "本文", "UTF-8", 1700007000000L));
		assertEquals(1700007000000L, awaitNotification("1" + COUNT_TEXT).when);
		assertEquals(5, rows("inbox"));

		// stopped while the network is up (as the list's new-mail check does), it starts again
		service.destroy();
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(IdleService.class.getName(), restart.getComponent().getClassName());
		// and the stopped one's IDLE ends, so that the next mail is loaded once
		for (int i = 0; i < 500 && service.get().fol.isOpen(); i++) {
			Thread.sleep(20);
		}
		Robolectric.buildService(IdleService.class, restart).create();
		// nothing new since the stop: IDLE runs with LoadingNowIdle cleared, so the list may load
		SharedPreferences setting = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
		// The default of true keeps the loop waiting while the key is absent, so the loop ends
		// only once IDLE runs and the flag has actually been written false.
		for (int i = 0; i < 500 && (!inIdle() || setting.getBoolean("LoadingNowIdle", true)); i++) {
			Thread.sleep(20);
		}
		assertFalse(setting.getBoolean("LoadingNowIdle", true));
		notifications().cancelAll();
		server.deliver(mail("again@example.com", "再開後", "本文", "UTF-8", 1700008000000L));
		assertEquals(1700008000000L, awaitNotification("1" + COUNT_TEXT).when);
		// Leaves time for any second loader to finish, so 6 rows shows that the mail was stored
		// once and not twice.
		Thread.sleep(1500);
		assertEquals(6, rows("inbox"));
		assertEquals(6, app.getSharedPreferences("INBOX", Context.MODE_PRIVATE).getInt("oldmsgcount", 0));
	}

	/**
	 * True while any thread in the JVM has an idle frame from a class whose name ends in
	 * IMAPFolder. That can include the destroyed service's thread, which is why the restart waits
	 * for its folder to close.
	 */
	static boolean inIdle() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getMethodName().equals("idle") && e.getClassName().endsWith("IMAPFolder")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void networkEventsStartAndStopPushOnlyWhenItIsOn() {
		// With use_push unset, a Wi-Fi state change starts nothing.
		BroadCastReceiver receiver = new BroadCastReceiver();
		Intent wifi = new Intent("android.net.wifi.STATE_CHANGE");
		receiver.onReceive(app, wifi);
		assertNull(shadowOf(app).getNextStartedService());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_push", true).commit();
		receiver.onReceive(app, wifi);
		assertEquals(IdleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// network gone while it runs: stopped; the screen still starts it
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, IdleService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Empties the started-services queue, so the SCREEN_ON check below can only see a new
		// start.
		shadowOf(app).clearStartedServices();
		receiver.onReceive(app, wifi);
		assertEquals(IdleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// With no running services reported, the screen-on broadcast starts the service even
		// though the network is still missing.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
		receiver.onReceive(app, new Intent("android.intent.action.SCREEN_ON"));
		assertEquals(IdleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootSchedulesTheAlarmWhoseServiceCountsTheInbox() throws Exception {
		account("isdocomo");
		deliver(3);
		// The boot receiver must schedule an RTC alarm repeating every 10 000 ms whose
		// PendingIntent starts ImapIdleService.
		new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(10 * 1000, alarm.interval);
		Intent started = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ImapIdleService.class.getName(), started.getComponent().getClassName());

		ImapIdleService counter = Robolectric.buildService(ImapIdleService.class, started).create().get();
		// it connects on its own thread
		for (int i = 0; i < 500 && counter.msgcount == 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(3, counter.msgcount);
	}
}
