package app.welneno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher, and where the new-mail notification leads: opens the INBOX list.
 */
public class WelnenoPlus2Activity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, VariableBox.class);
		intent.putExtra("num", getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("INBOX_NO", 0));
		intent.putExtra("name", "INBOX");
		startActivity(intent);
		finish();
	}
}
