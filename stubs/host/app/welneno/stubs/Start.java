/*
 * The start command (see README): the stub mail server, filled with the mails given in -Dmails
 * (RFC 822 files, comma separated); an account stored in "setting" as Setting stores it; then
 * WelnenoPlus2Activity launched in Robolectric, and what the INBOX list shows printed once its
 * sync has finished.
 */
package app.welneno.stubs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.welneno.R;
import app.welneno.VariableBox;
import app.welneno.WelnenoPlus2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs as a single Robolectric test whose steps must go in order: the mail server and its INBOX
 * are filled and the providers and preferences set before launch, Host.next then follows the
 * launcher to VariableBox, and Host.settle waits before print writes list rows as from | date |
 * subject and other groups' texts in brackets.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String user = System.getProperty("user", "welneno");
		String password = System.getProperty("password", "password");
		MailServer server = MailServer.start(user, password);
		for (String file : System.getProperty("mails", "").split(",")) {
			if (!file.trim().isEmpty()) {
				server.deliver(Files.readAllBytes(Paths.get(file.trim())));
			}
		}
		ContactsStub.register();
		MediaStub.register();
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putString("user", user).putString("password", password)
				.putInt(System.getProperty("carrier", "isdocomo"), 1).commit();

		Activity launcher = Robolectric.buildActivity(WelnenoPlus2Activity.class).setup().get();
		VariableBox list = Host.next(launcher, VariableBox.class);
		Host.settle();
		print(list);
	}

	static void print(Activity list) {
		ViewGroup main = (ViewGroup) list.findViewById(R.id.mainll);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < main.getChildCount(); i++) {
			View child = main.getChildAt(i);
			if (child instanceof ListView) {
				ListView lv = (ListView) child;
				ListAdapter adapter = lv.getAdapter();
				for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
					View row = adapter.getView(p, null, lv);
					out.append(text(row, R.id.ListFrom)).append(" | ").append(text(row, R.id.ListDate))
							.append(" | ").append(text(row, R.id.ListSubject)).append('\n');
				}
			} else if (child instanceof ViewGroup) {
				out.append("[");
				texts((ViewGroup) child, out);
				out.append(" ]\n");
			}
		}
		System.out.println(out);
	}

	private static void texts(ViewGroup group, StringBuilder out) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView) {
				out.append(' ').append(((TextView) v).getText());
			} else if (v instanceof ViewGroup) {
				texts((ViewGroup) v, out);
			}
		}
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
