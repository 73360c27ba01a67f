/*
 * Plain holder for one mail's list data (sender, recipient, subject, text body, HTML, date string,
 * read flag, message number and UID), each set through its own setter and read through its getter
 * where one exists.
 */
package app.welneno;

/**
 * One mail row of a folder list, as LoadMails and the folder's table give it.
 */
public class ListItemBean {
	private String from;
	private String to;
	private String subject;
	private String body;
	private int num;
	private String date;
	private boolean seen;
	/**
	 * The UID is also stored in the folder table's uid column, and MailListTest finds a row's seen
	 * flag by this value.
	 */
	private int uid;
	private String html;

	public String getFrom() { return from; }
	public void setFrom(String from) { this.from = from; }
	public String getTo() { return to; }
	public void setTo(String to) { this.to = to; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getBody() { return body; }
	/**
	 * The setter name is lowercase, so callers must use setbody, not setBody.
	 */
	public void setbody(String body) { this.body = body; }
	public void setNum(int num) { this.num = num; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public boolean getSeen() { return seen; }
	public void setSeen(boolean seen) { this.seen = seen; }
	public int getUid() { return uid; }
	public void setUid(int uid) { this.uid = uid; }
	public String getHtml() { return html; }
	public void setHtml(String html) { this.html = html; }
}
