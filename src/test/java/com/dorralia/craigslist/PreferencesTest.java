/*
 * Checks what leaving the preferences screen does: the offline flag and email are written into the
 * default shared preferences first, then Preferences is built, set up and paused so its leave
 * handling reads those values.
 */
package com.dorralia.craigslist;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.dorralia.craigslist.preference.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreferencesTest extends AppHost {

	private void leavePreferences(boolean offline, String email) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offlineEnable", offline)
				.putString("email", email).commit();
		Robolectric.buildActivity(Preferences.class).setup().pause();
	}

	@Test
	public void leavingSendsNotificationChoiceAndEmail() throws Exception {
		leavePreferences(true, "me@example.org");
		// Waits for the first set_preferences.php call, then requires exactly one carrying both
		// values.
		until(() -> !called("set_preferences.php").isEmpty());
		assertEquals(1, called("set_preferences.php", "offline=true", "email=me@example.org").size());
	}

	@Test
	public void offlineWithoutEmailIsTold() throws Exception {
		leavePreferences(true, "");
		assertEquals(app.getString(R.string.msg_notification_email_require), toast());
	}
}
