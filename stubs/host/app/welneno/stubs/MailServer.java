/*
 * Stand-in for Gmail's mail servers: a GreenMail server (com.icegreen:greenmail) on 127.0.0.1,
 * imaps on 993 and smtp on 587, which the JVM reaches as imap.gmail.com and smtp.gmail.com through
 * stubs/hosts. One account with the folders INBOX, 下書き and 送信済みメール; like Gmail, each mail
 * that the account sends by SMTP is also filed into its 送信済みメール.
 */
package app.welneno.stubs;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import com.icegreen.greenmail.mail.MovingMessage;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.Properties;

public class MailServer {

	public static final String SENT = "送信済みメール";
	public static final String DRAFT = "下書き";

	private static MailServer running;

	private final GreenMail greenMail;
	private final GreenMailUser user;
	private final Set<MovingMessage> filed = Collections.newSetFromMap(new WeakHashMap<MovingMessage, Boolean>());

	private MailServer(String login, String password) throws Exception {
		greenMail = new GreenMail(new ServerSetup[] {
				new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
				new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP) });
		greenMail.start();
		user = greenMail.setUser(login + "@gmail.com", login, password);
		UserManager users = greenMail.getUserManager();
		final MessageDeliveryHandler delivery = users.getMessageDeliveryHandler();
		users.setMessageDeliveryHandler((msg, address) -> {
			// One copy per message, however many recipients it has
			if (msg.getReturnPath() != null && user.getEmail().equals(msg.getReturnPath().getEmail())
					&& filed.add(msg)) {
				try {
					folder(SENT).store(new MimeMessage(msg.getMessage()));
				} catch (Exception e) {
					throw new MessagingException("filing into " + SENT, e);
				}
			}
			return delivery.handle(msg, address);
		});
		folder(DRAFT);
		folder(SENT);
	}

	/** Starts the server once for this process, with the account login@gmail.com. */
	public static synchronized MailServer start(String login, String password) throws Exception {
		if (running == null) {
			running = new MailServer(login, password);
		}
		return running;
	}

	/** The account's folder of that name, made when missing. */
	public MailFolder folder(String name) {
		try {
			MailFolder f = greenMail.getManagers().getImapHostManager().getFolder(user, name);
			return f != null ? f : greenMail.getManagers().getImapHostManager().createMailbox(user, name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puts a raw RFC 822 mail into the account's INBOX, as an arrival. */
	public void deliver(byte[] rfc822) throws Exception {
		user.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(rfc822)));
	}

	public GreenMail greenMail() {
		return greenMail;
	}

	/** Empties every folder of every account. */
	public void clear() throws Exception {
		greenMail.purgeEmailFromAllMailboxes();
	}
}
