package app.welneno;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Notification settings (use_sound, use_vibrate, ringtone in the default preferences), as
 * IdleService.Notify reads them.
 */
public class Ringtone extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ringtone);
	}
}
