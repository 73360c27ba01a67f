/*
 * Reads messages from an IMAP folder, turns each one into a ListItemBean, and inserts the same
 * fields as a row into a local SQLite table named after the lowercased target folder. GetMap
 * drives the work. It takes a message from a prefetched array or fetches it by number, resolves
 * addresses against the device contacts through ToPerson, guesses the other side's carrier from an
 * address, and walks the MIME tree with dumpPart to fill body and html. Non-UTF-8 text parts go
 * through EmojiJIS, which converts JIS bytes with JISConverter and replaces carrier emoji codes
 * with entries from the map for that carrier and the user's own. Per-message results live in
 * instance fields that GetMap resets on each call, so one instance handles one message at a time,
 * and closeDB ends its inserts.
 */
package app.welneno;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.sun.mail.imap.IMAPFolder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * IMAPフォルダより指定領域のメールを取得する
 */
public class LoadMails {

    /**
     * True once msgs holds a fetched or supplied array; while false, GetMap asks the folder for
     * each message by its number.
     */
    boolean isGetMessages;
    /**
     * Read by GetMap when isGetMessages is set, indexed by i - startRead or, with directIndex, by
     * i itself.
     */
    Message[] msgs;
    /**
     * Message number of msgs[0] for the range constructor, subtracted from GetMap's argument; for
     * example, start 5 and i 7 read msgs[2].
     */
    int startRead;
    /**
     * Set only by the array constructor, so GetMap's argument is an array index rather than a
     * message number.
     */
    boolean directIndex;

    /**
     * Static and shared by every instance; it gates Ld, Li and pr, so with false none of their
     * messages reach the log.
     */
    static Boolean DEBUG_MODE = false;
    /**
     * Log tag for Ld and Li, set in the base constructor; pr writes the same text directly because
     * it is static.
     */
    String TAG;

    public void Ld(String st) {
        if (DEBUG_MODE) {
            Log.d(TAG, st);
        }
    }

    public void Li(String st) {
        if (DEBUG_MODE) {
            Log.i(TAG, st);
        }
    }

    /**
     * Supplies messages, message numbers and UIDs; GetMap reads from it on every call.
     */
    IMAPFolder fol;
    /**
     * The name as given keys the per-folder SharedPreferences, while its lowercased form names
     * both the SubOpenHelper database and the table GetMap inserts into.
     */
    String targetFolder;

    /**
     * メッセージ番号で一件ずつ取得するためのコンストラクタ
     *
     * @param _fol          IMAPフォルダ
     * @param _targetFolder 保存先のフォルダ名
     * @param r             ContentResolver
     * @param context       Context
     */
    public LoadMails(IMAPFolder _fol, String _targetFolder, ContentResolver r, Context context) {
        // Base constructor, also run first by the other two. It opens a writable database that
        // stays open until closeDB, reads from preferences whether the folder is a send box and
        // which carrier the user has, and builds the nine emoji maps covering each sender carrier
        // against each own carrier. Missing preference keys read as 0, so the folder is treated as
        // received mail and no own carrier is set.
        fol = _fol;
        targetFolder = _targetFolder;
        resolver = r;
        TAG = "welneno/LoadMails";
        // Lowercased, so folder names that differ only in case share one helper and one table.
        sdb = SubOpenHelper.getInstance(context, targetFolder.toLowerCase()).getWritableDatabase();
        // 0 makes GetMap take the carrier from the sender and 1 from the first recipient; any
        // other value leaves no carrier chosen.
        isSendBox = context.getSharedPreferences(targetFolder, Context.MODE_PRIVATE).getInt("isSendBox", 0);
        SharedPreferences setting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // EmojiJIS checks Imdocomo first, then Imsoftbank, then Imau, so the first one equal to 1
        // decides the target map.
        Imdocomo = setting.getInt("isdocomo", 0);
        Imau = setting.getInt("isau", 0);
        Imsoftbank = setting.getInt("issoftbank", 0);
        // 絵文字変換表(送信者のキャリア -> 自分のキャリア)
        mapDOCOMOtoDOCOMO = EmojiTable.receiveMap(EmojiTable.DOCOMO, EmojiTable.DOCOMO);
        mapDOCOMOtoAU = EmojiTable.receiveMap(EmojiTable.DOCOMO, EmojiTable.AU);
        mapDOCOMOtoSB = EmojiTable.receiveMap(EmojiTable.DOCOMO, EmojiTable.SOFTBANK);
        mapAUtoDOCOMO = EmojiTable.receiveMap(EmojiTable.AU, EmojiTable.DOCOMO);
        mapAUtoAU = EmojiTable.receiveMap(EmojiTable.AU, EmojiTable.AU);
        mapAUtoSB = EmojiTable.receiveMap(EmojiTable.AU, EmojiTable.SOFTBANK);
        mapSBtoDOCOMO = EmojiTable.receiveMap(EmojiTable.SOFTBANK, EmojiTable.DOCOMO);
        mapSBtoAU = EmojiTable.receiveMap(EmojiTable.SOFTBANK, EmojiTable.AU);
        mapSBtoSB = EmojiTable.receiveMap(EmojiTable.SOFTBANK, EmojiTable.SOFTBANK);
    }

    /**
     * 指定領域のみを取得するためのコンストラクタ
     *
     * @param start         取得領域の開始位置
     * @param end           取得領域の終了位置
     * @param _fol          IMAPフォルダ
     * @param _targetFolder 保存先のフォルダ名
     * @param r             ContentResolver
     * @param context       Context
     */
    public LoadMails(int start, int end, IMAPFolder _fol, String _targetFolder ,
                     ContentResolver r, Context context) {
        // Runs the base setup before fetching, so the database and maps exist even when the fetch
        // below fails.
        this(_fol, _targetFolder, r,context);

        // Stored before the fetch, but used only once isGetMessages turns true.
        startRead = start;
        try {
            // start and end are inclusive message numbers. If the fetch fails, isGetMessages
            // stays false and GetMap fetches each message by its number.
            msgs = fol.getMessages(start, end);
        } catch (MessagingException e) {
            e.printStackTrace();
            return;
        }
        // Reached only when the fetch succeeded.
        isGetMessages = true;
    }

    public LoadMails(Message[] _msgs, IMAPFolder _fol, String _targetFolder ,
                     ContentResolver r, Context context) {
        // Takes an array the caller already holds; GetMap then treats its argument as a plain
        // index into it.
        this(_fol, _targetFolder, r,context);
        msgs = _msgs;
        isGetMessages = true;
        directIndex = true;
    }

    /**
     * Guarded, so a second call does nothing; after it, GetMap returns null for every message
     * because it checks isOpen before inserting.
     */
    public void closeDB() {
        if (sdb.isOpen()) {
            sdb.close();
        }
    }

    /**
     * Formats the zero-padded month, day, hour and minute in the default time zone of
     * Calendar.getInstance(); for example, 5 March at 9:07 gives "03月05日 09:07". The year and
     * seconds are dropped.
     */
    public String addZeroToDate(Date d) {
        Calendar cal = Calendar.getInstance();
        String date;
        cal.setTime(d);
        if ((cal.get(Calendar.MONTH) + 1) >= 10) {
            date = (cal.get(Calendar.MONTH) + 1) + "月";
        } else {
            date = "0" + (cal.get(Calendar.MONTH) + 1) + "月";
        }
        if (cal.get(Calendar.DAY_OF_MONTH) >= 10) {
            date = date + cal.get(Calendar.DAY_OF_MONTH) + "日 ";
        } else {
            date = date + "0" + cal.get(Calendar.DAY_OF_MONTH) + "日 ";
        }
        if (cal.get(Calendar.HOUR_OF_DAY) >= 10) {
            date = date + cal.get(Calendar.HOUR_OF_DAY) + ":";
        } else {
            date = date + "0" + cal.get(Calendar.HOUR_OF_DAY) + ":";
        }
        if (cal.get(Calendar.MINUTE) >= 10) {
            date = date + cal.get(Calendar.MINUTE);
        } else {
            date = date + "0" + cal.get(Calendar.MINUTE);
        }
        return date;
    }

    /**
     * Loads one message, fills a ListItemBean and inserts the same values into the folder's table.
     * It returns the bean on success, null when the database is closed or the insert fails, and an
     * empty bean when the server raises a MessagingException. Exceptions while walking the body
     * are caught separately, so a message whose parts fail is still stored with whatever body was
     * gathered.
     */
    @SuppressWarnings("deprecation")
    public ListItemBean GetMap(int i) {
        ListItemBean LIB;
        // html, utf8 and the sender's carrier are per-message state left over from the previous
        // call, so they must be reset before dumpPart runs.
        html = null;
        utf8 = false;
        au = 0;
        docomo = 0;
        softbank = 0;
        try {
            // The message is reached in one of three ways: a direct array index, an index offset
            // by startRead, or a fresh fetch by message number.
            if (isGetMessages) {
                if (directIndex) {
                    m = msgs[i];
                } else {
                    m = msgs[i - startRead];
                }
            } else {
                m = fol.getMessage(i);
            }

            Address[] af = m.getFrom();
            // getAllRecipients combines To, Cc and Bcc and is null when none of them is present,
            // which the else branch below covers.
            Address[] ar = m.getAllRecipients();
            // Holds the first recipient's raw header text, neither decoded nor resolved; the
            // send-box carrier check reads it.
            String toadd;
            // A message with no From address (nor Sender) shows "(差出人なし)".
            String fromadd = (af != null && af.length > 0) ? ToPerson(RecievedMail.decodeText(af[0].toString())) : "(差出人なし)";
            // Only the first sender goes into fromadd for the carrier check; fromadds adds the
            // rest, comma-separated, for display and storage.
            String toadds = "";
            String fromadds = fromadd;
            // Starts at 1 because index 0 is already in fromadd; with no sender the length is
            // taken as 0 and the loop is skipped.
            for (int j = 1, aflen = af != null ? af.length : 0; j < aflen; j++) {
                fromadds = fromadds + "," + ToPerson(RecievedMail.decodeText(af[j].toString()));
            }
            from = fromadds;
            if (ar != null) {
                toadd = ar[0].toString();
                // Each recipient is decoded and passed through ToPerson, so a contact match shows
                // as name<address>.
                toadds = ToPerson(RecievedMail.decodeText(ar[0].toString()));
                Li("toadds= " + toadds);
                for (int j = 1, arlen = ar.length; j < arlen; j++) {
                    toadds = toadds + "," + ToPerson(RecievedMail.decodeText(ar[j].toString()));
                }
                to = toadds;
            } else {
                toadd = "(宛先なし)";
                to = "(宛先なし)";
            }

            // The carrier flags were cleared above, so a message that matches none has no carrier,
            // and EmojiJIS converts no emoji in it.
            if (isSendBox == 0) {
                // The substring test runs on the resolved string, which can include a contact name
                // added by ToPerson, and the first match in this order wins.
                if (fromadd.contains("ezweb")) {
                    au = 1;
                    docomo = 0;
                    softbank = 0;
                } else if (fromadd.contains("docomo")) {
                    au = 0;
                    docomo = 1;
                    softbank = 0;
                } else if (fromadd.contains("softbank") || fromadd.contains("disney.ne.jp")) {
                    au = 0;
                    docomo = 0;
                    softbank = 1;
                }
            } else if (isSendBox == 1) {
                // Applies the same tests in the same order to the first recipient's raw header
                // text.
                if (toadd.contains("ezweb")) {
                    au = 1;
                    docomo = 0;
                    softbank = 0;
                } else if (toadd.contains("docomo")) {
                    au = 0;
                    docomo = 1;
                    softbank = 0;
                } else if (toadd.contains("softbank") || toadd.contains("disney.ne.jp")) {
                    au = 0;
                    docomo = 0;
                    softbank = 1;
                }
            }

            subject = m.getSubject();
            // Kept in the field, but neither the bean nor the row receives it.
            size = m.getSize();
            num = m.getMessageNumber();
            @SuppressWarnings("deprecation")
            Date datest = m.getSentDate();
            // Without a Date header, the time the server received it
            if (datest == null) {
                datest = m.getReceivedDate();
            }
            date = addZeroToDate(datest);
            // getUID returns a long that passes through a String to fit the int field, so a UID
            // above Integer.MAX_VALUE raises NumberFormatException, which none of the catch blocks
            // in GetMap handles.
            uid = Integer.valueOf(String.valueOf(fol.getUID(m)));//uidの取得

            Li("uid = " + uid);
            // Must start empty because dumpPart appends to it with concat and +.
            body = "";
            Flags flags = m.getFlags();
            Flags.Flag[] sf = flags.getSystemFlags();
            boolean seenB;
            // Reset to 0 for each message; the loop sets it to 1 if SEEN is among the system
            // flags, and seenB below mirrors it as a boolean for the bean.
            seen = 0;
            for (int l = 0, sflength = sf.length; l < sflength; l++) {
                if (sf[l] == Flags.Flag.SEEN) {
                    seen = 1;
                }
            }
            try {
                Li("~~~~~~~~~~~~~~~~~~~~~~~~In Dump Part~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");

                // Appends text parts and attachment markers to body and stores the last HTML part
                // in html.
                dumpPart(m);
                if (body == null) {
                    body = "(本文なし)";
                }

                Li("~~~~~~~~~~~~~~~~~~~~~~~~Out Of Dump Part~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                Li("body=" + body);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (seen == 1) {
                seenB = true;
            } else {
                seenB = false;
            }
            // The bean is built before the insert, so when the insert fails it is discarded and
            // null is returned instead.
            LIB = new ListItemBean();
            LIB.setFrom(from);
            LIB.setTo(to);
            LIB.setSubject(subject);
            LIB.setbody(body);
            LIB.setNum(num);
            LIB.setDate(date);
            LIB.setSeen(seenB);
            LIB.setUid(uid);
            LIB.setHtml(html);

            // values is one ContentValues reused across calls, and the same nine keys are written
            // each time, so every entry from the previous message is overwritten; a null html is
            // stored as NULL.
            values.put("from1", from);
            values.put("subject", subject);
            values.put("body", body);
            values.put("num", num);
            values.put("date", date);
            values.put("seen", seen);
            values.put("to1", to);
            values.put("uid", uid);
            values.put("html", html);

            // With a closed database, the method returns null without inserting.
            if (sdb.isOpen()) {
                if (sdb.insert(targetFolder.toLowerCase(), null, values) == -1) {
                    Li("SQL書き込みエラー");
                    LIB = null;
                }
            } else {
                Li("SQLデータベースがオープンされていません");
                return null;
            }
            return LIB;
        } catch (MessagingException e) {
            Li("GetMapメッセージエラー");
            e.printStackTrace();
            // Callers get an empty bean here rather than null, so they can tell a server failure
            // from a database failure.
            LIB = new ListItemBean();
        }
        return LIB;
    }

    /**
     * Filled from getSize in GetMap.
     */
    int size = 0;
    /**
     * Raised and lowered around nested multipart and message parts in dumpPart.
     */
    int level;

    String body;
    /**
     * Holds the body of the last text/html part met in the walk, and stays null when there is
     * none.
     */
    String html;
    /**
     * Set when a part's content type contains utf-8 in all-lower or all-upper case; because only
     * GetMap resets it, once set it stays true for every later part of the same message.
     */
    boolean utf8;

    /**
     * Queried by ToPerson for contact names.
     */
    ContentResolver resolver;

    /**
     * アドレス帳より送信者のメールに対応した名前が使用されていれば返す
     *
     * @return　アドレス帳による名前<アドレス> または　送信者のアドレス
     */
    public String ToPerson(String address) {
        // Looks up an address in the device contacts and returns "name<address>" built from the
        // first match, or the argument unchanged when nothing matches.
        String newAdd = address;
        Integer lastS = newAdd.indexOf("<");
        while ((lastS >= 0)) {
            newAdd = newAdd.substring((lastS + 1), newAdd.length());
            lastS = newAdd.indexOf("<");
        }
        if ((newAdd.indexOf(">")) >= 0) {
            newAdd = newAdd.substring(0, (newAdd.length() - 1));
        } else {
            newAdd = newAdd.substring(0, newAdd.length());
        }
        // A LIKE pattern without wildcards matches the address itself, case-insensitively for
        // ASCII in SQLite, but a "%" or "_" in the address acts as a wildcard.
        Cursor c = resolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                ContactsContract.CommonDataKinds.Email.DATA + " like ?", new String[]{newAdd},
                null);

        if (c.moveToFirst()) {
            Integer nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            String name = c.getString(nameIndex);
            Li("name=" + name);
            c.close();
            // Replaces any display name from the header with the contact's name.
            address = name + "<" + newAdd + ">";
        } else {
            c.close();
        }
        return address;
    }

    /**
     * Both are static and false, so text/plain parts are appended to body unless other code sets
     * one of them.
     */
    static boolean showStructure = false, saveAttachments = false;


    /**
     * Per-message state that GetMap writes and then copies into the bean and the row.
     */
    Message m;
    String from;
    String to;
    String subject;
    String date;
    int num;

    /**
     * Filled from the folder's UID for the message and stored in both the bean and the row.
     */
    int uid;

    /**
     * メールの本文を取得するための再帰ループ
     *
     * @param p 部分
     * @throws Exception パーツ内でのエラー
     */
    public void dumpPart(Part p) throws Exception {
        // Walks a part depth-first. A part with a file name adds an attachment marker to body,
        // text/plain parts are appended to body, text/html parts replace html, and multipart or
        // nested message parts recurse in order; other types add only their marker.
        String ct = p.getContentType();
        // This parse sits outside the try below, so a content type that fails to parse throws from
        // here and ends the walk in GetMap's catch.
        if ((new ContentType(ct)).toString().contains("utf-8") || (new ContentType(ct)).toString().contains("UTF-8")) {
            utf8 = true;
        }
        try {
            pr("CONTENT-TYPE: " + (new ContentType(ct)).toString());
        } catch (ParseException pex) {
            pr("BAD CONTENT-TYPE: " + ct);
        }

        // A named part adds its marker and is still handled by type below, so a named text/plain
        // part also has its text appended.
        String filename = RecievedMail.decodeText(p.getFileName());
        if (filename != null) {
            pr("FILENAME: " + filename);
            body = body.concat("\n[添付ファイル:" + filename + "]\n");
            Li("body=" + body);
        } else {
            Li("filename is null");
        }

        /*
         * Using isMimeType to determine the content type avoids
		 * fetching the actual content data until we need it.
		 */
        if (p.isMimeType("text/html") || p.isMimeType("TEXT/HTML")) {
            // Non-UTF-8 HTML is read as raw bytes and goes through EmojiJIS for the JIS conversion
            // and emoji step, while UTF-8 HTML is taken already decoded from getContent.
            if (!utf8) {
                InputStream is = p.getDataHandler().getInputStream();
            	html = EmojiJIS(is);
            } else {
                if (p.getContent().toString() != null) {
                    html = p.getContent().toString();
                }
            }
        } else if (p.isMimeType("text/plain") || p.isMimeType("TEXT/PLAIN")) {
            pr("This is plain text");
            pr("---------------------------");
            if (showStructure || saveAttachments) {
                /*
                 * Do nothing
				 */
            } else {
                // Uses the same split as for HTML: raw bytes go through EmojiJIS when no UTF-8
                // part has been seen, and decoded content is used otherwise.
                if (!utf8) {
                    //ここで全体のボディがJISから変換される
                    InputStream is = p.getDataHandler().getInputStream();

                    body = body + EmojiJIS(is);
                } else {
                    if (p.getContent().toString() != null) {
                        body = body.concat(p.getContent().toString());
                    }
                }
            }
        } else if (p.isMimeType("multipart/alternative") || p.isMimeType("multipart/ALTERNATIVE")) {
            pr("This is a multipart/alternative");
            pr("---------------------------");
            Multipart mp = (Multipart) p.getContent();
            // Every alternative is visited, so a message with both plain and HTML versions fills
            // body and html in one walk.
            for (int i = 0, count = mp.getCount(); i < count; i++) {
                Part bp = mp.getBodyPart(i);
                dumpPart(bp);
            }
        } else if (p.isMimeType("multipart/*")) {
            pr("This is a Multipart");
            pr("---------------------------");
            Multipart mp = (Multipart) p.getContent();
            level++;
            for (int i = 0, count = mp.getCount(); i < count; i++)
                dumpPart(mp.getBodyPart(i));
            level--;
        } else if (p.isMimeType("message/rfc822")) {
            pr("This is a Nested Message");
            pr("---------------------------");
            level++;
            // The nested message is walked as one part, so its text joins the outer body.
            dumpPart((Part) p.getContent());
            level--;
        } else if (p.isMimeType("rerated/*")) {
            pr("This is a Rerated Message");
            pr("---------------------------");
            Multipart mp = (Multipart) p.getContent();
            level++;
            for (int i = 0, count = mp.getCount(); i < count; i++)
                dumpPart(mp.getBodyPart(i));
            level--;
        }
    }

    /**
     * Saves a bitmap to the device image store under the given title and returns the new image's
     * URI string, or null when the insert fails.
     */
    public static String addImageToGallery(ContentResolver cr, Bitmap bm, String name) {
        return MediaStore.Images.Media.insertImage(cr, bm, name, null);
    }

    /**
     * Static counterpart of Li with a fixed tag, used by dumpPart.
     */
    public static void pr(String s) {
        if (DEBUG_MODE) {
            android.util.Log.i("welneno/LoadMails", s);
        }
    }

    /**
     * 1 when the message carries the SEEN flag, otherwise 0; stored as an int in the row and as a
     * boolean in the bean.
     */
    int seen = 0;

    /**
     * Reads a JIS-encoded stream, converts it with JISConverter.toSJIS and decodes the result char
     * by char. ASCII and single-byte kana pass straight through and two-byte pairs are decoded as
     * Shift_JIS. Pairs in the sending carrier's emoji ranges become the matching map entry, or a
     * "[:hex:]" placeholder when the map has none. The docomo, au and softbank flags set in GetMap
     * decide which ranges apply; with none of them set, no emoji is converted.
     */
    @SuppressWarnings("resource")
    public String EmojiJIS(InputStream is) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        OutputStream outputStream = new BufferedOutputStream(byteArrayOutputStream);
        int c;
        try {
            // An IOException stops the loop, and the bytes already buffered are still converted.
            while ((c = is.read()) != -1) {
                outputStream.write(c);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            outputStream.flush();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            outputStream.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }


        // Holds every byte only because the flush and close above have pushed the buffered output
        // into byteArrayOutputStream.
        byte[] b = byteArrayOutputStream.toByteArray();

		// These prints are not gated by DEBUG_MODE, so they reach standard output on every call.
		System.out.println("JIS:"+Tracer.toHexString(b));
        StringBuffer _sbSjis = JISConverter.toSJIS(b);

		System.out.println("SJIS:"+Tracer.toHexString(_sbSjis));
        // Each char of the converted buffer stands for one byte, possibly sign-extended, which is
        // why later tests subtract 0xff00.
        int len = _sbSjis.length();
        StringBuffer sbRet = new StringBuffer();
        byte[] bb = new byte[1];
        byte[] bbb = new byte[2];
        for (int k = 0; k < len; k++) {
            char ch = _sbSjis.charAt(k);
            if ((ch < 0x80) || ((ch >= 0xa1) && (ch <= 0xdf))) {//1バイト文字はそのまま
                sbRet.append(ch);
            } else if ((0xa1 <= ch - 0xff00) && (ch - 0xff00 <= 0xdf)) {//半角カナ
                // The test above matches chars 0xffa1 to 0xffdf, which are bytes 0xa1 to 0xdf
                // widened with sign extension; casting back to byte restores the byte for a
                // one-byte Shift_JIS decode.
                try {
                    bb[0] = (byte) ch;
                    sbRet.append(new String(bb, "Shift-jis"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // Any other char starts a two-byte pair, so k moves past its second half; a lead
                // char at the very end is appended alone.
                k++;
                try {
                    if (k >= len) {
                        sbRet.append(ch);
                    } else {
                        char ch2 = _sbSjis.charAt(k);
                        // code joins the two chars as they are, while code2 removes the sign
                        // extension; for example, ch 0xfff8 and ch2 0xff9f give 0xfff89f minus
                        // 0xff0000, which is 0xf89f.
                        int code = (ch << 8) | (ch2);
                        int code2 = ((ch << 8) | (ch2 - 0xFF00)) - 0x00FF0000;

                        if (docomo == 1) {
                            if ((0x0000f89f <= code2) && (code2 <= 0x0000f9fc)) {
                                String hexCode = "[:" + Integer.toHexString(code2) + ":]";
                                Li("docomo絵文字コードjis= " + hexCode);
                                // The own carrier is tried in this order, and when none of the
                                // three flags is 1 nothing is appended, so the emoji is dropped
                                // from the output; the same holds in the au and softbank branches.
                                if (Imdocomo == 1) {
                                    emoji = mapDOCOMOtoDOCOMO.get(hexCode);
                                    if (emoji != null) {
                                        sbRet.append(emoji);
                                    } else {
                                        sbRet.append(hexCode);
                                    }
                                } else if (Imsoftbank == 1) {
                                    emoji = mapDOCOMOtoSB.get(hexCode);
                                    if (emoji != null) {
                                        sbRet.append(emoji);
                                    } else {
                                        sbRet.append(hexCode);
                                    }

                                } else if (Imau == 1) {
                                    emoji = mapDOCOMOtoAU.get(hexCode);
                                    if (emoji != null) {
                                        sbRet.append(emoji);
                                    } else {
                                        sbRet.append(hexCode);
                                    }
                                }
                            } else {
                                // Outside the emoji range the pair is decoded as ordinary
                                // Shift_JIS.
                                bbb[0] = (byte) ch;
                                bbb[1] = (byte) ch2;
                                sbRet.append(new String(bbb, "Shift-jis"));
                            }
                        } else if (au == 1) {
                            // This test uses code rather than code2, so it matches only chars that
                            // were not sign-extended; 0xeb40 plus 0xb00 gives "[:f640:]".
                            if ((0x0000eb00 <= code) && (code < 0x0000ed00)) {
                                String hexCode = "[:" + Integer.toHexString(code + 0x00000b00) + ":]";
                                Li("AU絵文字コードshift-jis= " + hexCode);
                                if (Imdocomo == 1) {
                                    emoji = mapAUtoDOCOMO.get(hexCode);
                                    if (emoji != null) {
                                        sbRet.append(emoji);
                                    } else {
                                        sbRet.append(hexCode);
                                    }
                                } else if (Imsoftbank == 1) {
                                    emoji = mapAUtoSB.get(hexCode);
                                    if (emoji != null) {
                                        sbRet.append(emoji);
                                    } else {
                                        sbRet.append(hexCode);
                                    }

                                } else if (Imau == 1) {
                                    emoji = mapAUtoAU.get(hexCode);
                                    if (emoji != null) {
                                        sbRet.append(emoji);
                                    } else {
                                        sbRet.append(hexCode);
                                    }
                                }
                            } else if ((0x0000ed00 <= code) && (code <= 0x0000efff)) {
                                // This second range is shifted by 0x600 instead, so 0xed40 gives
                                // "[:f340:]".
                                String hexCode = "[:" + Integer.toHexString(code + 0x00000600) + ":]";
                                Li("AU絵文字コードshift-jis= " + hexCode);
                                if (Imdocomo == 1) {
                                    emoji = mapAUtoDOCOMO.get(hexCode);
                                    if (emoji != null) {
                                        sbRet.append(emoji);
                                    } else {
                                        sbRet.append(hexCode);
                                    }
                                } else if (Imsoftbank == 1) {
                                    emoji = mapAUtoSB.get(hexCode);
                                    if (emoji != null) {
                                        sbRet.append(emoji);
                                    } else {
                                        sbRet.append(hexCode);
                                    }

                                } else if (Imau == 1) {
                                    emoji = mapAUtoAU.get(hexCode);

                                    if (emoji != null) {
                                        sbRet.append(emoji);
                                    } else {
                                        sbRet.append(hexCode);
                                    }
                                }
                            } else {
                                bbb[0] = (byte) ch;
                                bbb[1] = (byte) ch2;
                                sbRet.append(new String(bbb, "Shift-jis"));
                            }
                        } else if (softbank == 1) {
                            // 0xff000000 is a negative int, so the subtraction adds 0x01000000
                            // with wraparound; code2 0xf941 gives code3 0x0100f941, which misses
                            // these ranges and is then matched on code2 by the next test as
                            // "[:f941:]".
                            int code3 = (code2 - 0xff000000);
                            // Both tests check the same four ranges, and the first that matches
                            // decides whether code3 or code2 forms the placeholder key.
                            if(((0x0000f941 <= code3)&&(code3 <= 0x0000f99b)) ||
                                    ((0x0000f741 <= code3)&&(code3 <= 0x0000f7fa)) ||
                                    ((0x0000f9a1 <= code3)&&(code3 <= 0x0000f9ed)) ||
                                    ((0x0000fb41 <= code3)&&(code3 <= 0x0000fbde))){
                                String hexCode = "[:" + Integer.toHexString(code3) + ":]";
                            Li("softbank絵文字コード=" + hexCode);
                            if (Imdocomo == 1) {
                                emoji = mapSBtoDOCOMO.get(hexCode);
                                if (emoji != null) {
                                    sbRet.append(emoji);
                                } else {
                                    sbRet.append(hexCode);
                                }

                            } else if (Imsoftbank == 1) {

                                emoji = mapSBtoSB.get(hexCode);
                                if (emoji != null) {
                                    sbRet.append(emoji);
                                } else {
                                    sbRet.append(hexCode);
                                }

                            } else if (Imau == 1) {
                                emoji = mapSBtoAU.get(hexCode);
                                if (emoji != null) {
                                    sbRet.append(emoji);
                                } else {
                                    sbRet.append(hexCode);
                                }
                            }
                            } else if(((0x0000f941 <= code2)&&(code2 <= 0x0000f99b)) ||
                                    ((0x0000f741 <= code2)&&(code2 <= 0x0000f7fa)) ||
                                    ((0x0000f9a1 <= code2)&&(code2 <= 0x0000f9ed)) ||
                                    ((0x0000fb41 <= code2)&&(code2 <= 0x0000fbde))){
                                String hexCode = "[:" + Integer.toHexString(code2) + ":]";
                                Li("softbank絵文字コード= " + hexCode);
                                if (Imdocomo == 1) {
                                    emoji = mapSBtoDOCOMO.get(hexCode);
                                    if (emoji != null) {
                                        sbRet.append(emoji);
                                    } else {
                                        sbRet.append(hexCode);
                                    }

                                } else if (Imsoftbank == 1) {

                                    emoji = mapSBtoSB.get(hexCode);
                                    if (emoji != null) {
                                        sbRet.append(emoji);
                                    } else {
                                        sbRet.append(hexCode);
                                    }

                                } else if (Imau == 1) {
                                    emoji = mapSBtoAU.get(hexCode);
                                    if (emoji != null) {
                                        sbRet.append(emoji);
                                    } else {
                                        sbRet.append(hexCode);
                                    }
                                }

                        } else {
                                // A pair outside all four ranges is decoded as ordinary Shift_JIS.
                                bbb[0] = (byte) ch;
                                bbb[1] = (byte) ch2;
                                sbRet.append(new String(bbb, "Shift-jis"));
                            }
                        } else {
                            // With no sender carrier set, every pair is decoded as plain Shift_JIS
                            // and no emoji mapping happens.
                            bbb[0] = (byte) ch;
                            bbb[1] = (byte) ch2;
                            sbRet.append(new String(bbb, "Shift-jis"));
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    // When the charset name is unsupported, the current char or pair is dropped
                    // and the loop goes on.
                    e.printStackTrace();
                }
            }
        }
        // Logs the body field, not the string being returned.
        Li("in Emoji :body=" + body);
        return sbRet.toString();
    }

    /**
     * Sender-side carrier flags, cleared at the start of each GetMap call; its address check sets
     * at most one of them.
     */
    int au = 0;
    int docomo = 0;
    int softbank = 0;
    /**
     * Own-carrier flags read from the "setting" preferences in the constructor.
     */
    int Imdocomo = 0;
    int Imsoftbank = 0;
    int Imau = 0;
    /**
     * Keyed by the "[:hex:]" placeholder that EmojiJIS builds; a missing key leaves the
     * placeholder in the text.
     */
    Map<String, String> mapAUtoSB;
    Map<String, String> mapSBtoSB;
    Map<String, String> mapDOCOMOtoSB;
    Map<String, String> mapDOCOMOtoAU;
    Map<String, String> mapSBtoAU;
    Map<String, String> mapAUtoAU;
    Map<String, String> mapDOCOMOtoDOCOMO;
    Map<String, String> mapSBtoDOCOMO;
    Map<String, String> mapAUtoDOCOMO;
    /**
     * Holds the most recent map lookup in EmojiJIS.
     */
    String emoji;
    Cursor c;
    SharedPreferences.Editor e;
    Flags flags;

    /**
     * Kept as read from preferences; only the values 0 and 1 make GetMap choose an address for the
     * carrier check.
     */
    int isSendBox;
    /**
     * Opened in the constructor; GetMap inserts only while it is open.
     */
    SQLiteDatabase sdb;
    /**
     * Shared across calls, so it holds the row from the most recent GetMap call.
     */
    ContentValues values = new ContentValues();
}
