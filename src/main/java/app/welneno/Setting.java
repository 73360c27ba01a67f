/*
 * Builds a form in code for the Gmail user name, password, the phone's carrier and push
 * notification, each prefilled from stored values. Saving writes the user, the password and one
 * 0/1 flag per carrier to the "setting" preferences, and the push flag to the default preferences.
 * It starts IdleService when push is checked, then returns RESULT_OK and closes.
 */
package app.welneno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Account settings: the Gmail user name and password, the phone's own carrier and push. With push
 * on, saving starts IdleService.
 */
public class Setting extends Activity implements View.OnClickListener {

	/**
	 * Package-visible; LaunchTest fills these fields and presses saveB directly.
	 */
	EditText userET, passwordET;
	RadioButton docomoRB, auRB, softbankRB;
	CheckBox pushCB;
	Button saveB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The account and carrier live in the "setting" file, while the push flag is read and
		// written in the default preferences below.
		SharedPreferences sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView userTV = new TextView(this);
		userTV.setText("Gmailユーザー名(@gmail.comの前)");
		ll.addView(userTV);
		userET = new EditText(this);
		userET.setSingleLine();
		userET.setText(sp.getString("user", ""));
		ll.addView(userET);

		TextView passwordTV = new TextView(this);
		passwordTV.setText("パスワード");
		ll.addView(passwordTV);
		passwordET = new EditText(this);
		passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordET.setText(sp.getString("password", ""));
		ll.addView(passwordET);

		TextView carrierTV = new TextView(this);
		carrierTV.setText("この端末のキャリア");
		ll.addView(carrierTV);
		RadioGroup carrierRG = new RadioGroup(this);
		docomoRB = new RadioButton(this);
		docomoRB.setText("docomo");
		auRB = new RadioButton(this);
		auRB.setText("au");
		softbankRB = new RadioButton(this);
		softbankRB.setText("SoftBank");
		carrierRG.addView(docomoRB);
		carrierRG.addView(auRB);
		carrierRG.addView(softbankRB);
		// Each carrier is kept as its own 0/1 int; with nothing stored, every button starts
		// unchecked.
		docomoRB.setChecked(sp.getInt("isdocomo", 0) == 1);
		auRB.setChecked(sp.getInt("isau", 0) == 1);
		softbankRB.setChecked(sp.getInt("issoftbank", 0) == 1);
		ll.addView(carrierRG);

		pushCB = new CheckBox(this);
		pushCB.setText("プッシュ通知(IMAP IDLE)を使う");
		pushCB.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_push", false));
		ll.addView(pushCB);

		saveB = new Button(this);
		saveB.setText("保存");
		saveB.setOnClickListener(this);
		ll.addView(saveB);

		setContentView(ll);
	}

	public void onClick(View v) {
		SharedPreferences.Editor spEditor = getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
		// The user name is trimmed, but the password is stored exactly as typed, spaces included.
		spEditor.putString("user", userET.getText().toString().trim());
		spEditor.putString("password", passwordET.getText().toString());
		// All three flags are written each time, so a carrier that was unchecked loses its old 1.
		spEditor.putInt("isdocomo", docomoRB.isChecked() ? 1 : 0);
		spEditor.putInt("isau", auRB.isChecked() ? 1 : 0);
		spEditor.putInt("issoftbank", softbankRB.isChecked() ? 1 : 0);
		// commit() writes to disk before returning, so the account is stored before IdleService is
		// started below.
		spEditor.commit();

		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("use_push", pushCB.isChecked()).commit();
		// Unchecking push only stores false; this method stops no service.
		if (pushCB.isChecked()) {
			startService(new Intent(this, IdleService.class));
		}
		// The opener gets RESULT_OK on every save; there is no cancel path from the button.
		setResult(RESULT_OK);
		finish();
	}
}
