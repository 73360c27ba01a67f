package app.welneno;

import android.app.Application;
import android.content.Context;

import android.content.Intent;
import android.database.Cursor;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.welneno.stubs.ContactsStub;
import app.welneno.stubs.Host;
import app.welneno.stubs.MailServer;
import app.welneno.stubs.MediaStub;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Each test: the stub mail server emptied, the app's process-wide singletons new (as in a new
 * process), the contacts stand-in registered, and helpers to store the account and make mails.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String USER = "welneno";
	static final String PASSWORD = "password";

	MailServer server;
	Application app;

	@Before
	public void newProcess() throws Exception {
		server = MailServer.start(USER, PASSWORD);
		server.clear();
		Field instance = ConnectManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		ConnectManager old = (ConnectManager) instance.get(null);
		if (old.getStore() != null) {
			old.getStore().close();
		}
		Constructor<ConnectManager> c = ConnectManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		instance.set(null, c.newInstance());
		Field helpers = SubOpenHelper.class.getDeclaredField("instances");
		helpers.setAccessible(true);
		((Map<?, ?>) helpers.get(null)).clear();
		app = RuntimeEnvironment.getApplication();
		ContactsStub.register("山田太郎", "taro@docomo.ne.jp", "Hanako", "hanako@ezweb.ne.jp");
		MediaStub.register();
	}

	/** The account as Setting stores it, with the phone's own carrier key (isdocomo, isau, issoftbank). */
	void account(String carrier) {
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putString("user", USER).putString("password", PASSWORD)
				.putInt(carrier, 1).putInt("isFirst", 0).commit();
	}

	/** VariableBox on a folder, as folderList or the launcher opens it, after its sync, its list laid out each frame. */
	VariableBox open(String name, int num) throws Exception {
		Intent intent = new Intent(app, VariableBox.class).putExtra("name", name).putExtra("num", num);
		VariableBox list = Robolectric.buildActivity(VariableBox.class, intent).setup().get();
		Host.settle(listView(list));
		return list;
	}

	static ListView listView(VariableBox list) {
		return (ListView) ((LinearLayout) list.findViewById(R.id.mainll)).getChildAt(2);
	}

	/** Taps a row of the list and opens the mail view that it asks for. */
	RecievedMail tap(VariableBox list, int position) {
		listView(list).performItemClick(null, position, 0);
		return Host.next(list, RecievedMail.class);
	}

	/** A plain text mail to the account, as raw RFC 822 bytes. */
	static byte[] mail(String from, String subject, String body, String charset, long sent) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress(from));
		m.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(USER + "@gmail.com"));
		if (subject != null) {
			m.setSubject(subject, charset);
		}
		m.setSentDate(new Date(sent));
		m.setText(body, charset);
		return bytes(m);
	}

	static byte[] bytes(MimeMessage m) throws Exception {
		m.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		return out.toByteArray();
	}

	/** Files a mail that the account sent into its 送信済みメール, as the server does. */
	void fileSent(String to, String subject, String body) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress(USER + "@gmail.com"));
		m.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(to));
		m.setSubject(subject, "UTF-8");
		m.setSentDate(new Date());
		m.setText(body, "UTF-8");
		server.folder(MailServer.SENT).store(new jakarta.mail.internet.MimeMessage(
				jakarta.mail.Session.getInstance(new Properties()), new ByteArrayInputStream(bytes(m))));
	}

	/** Rows of a folder's table. */
	int rows(String table) {
		Cursor c = SubOpenHelper.getInstance(app, table).getReadableDatabase().rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Delivers n numbered mails, one minute apart, to the account's INBOX. */
	void deliver(int n) throws Exception {
		for (int i = 1; i <= n; i++) {
			server.deliver(mail("sender" + i + "@example.com", "件名" + i, "本文" + i, "UTF-8", 1700000000000L + i * 60000L));
		}
	}
}
