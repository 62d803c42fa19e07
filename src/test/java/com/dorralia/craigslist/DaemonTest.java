/*
 * Drives DorraLiaDaemon against StandIn: polling that posts notifications, handing search dates to
 * the server while the user is away, and taking them back on return. Before each test it stores a
 * "table" saved search and resets the daemon's static state, because those fields outlive a test's
 * application. After each test it destroys whichever service the test assigned to daemon. Every
 * test therefore has to assign it, or the After step fails on a null controller.
 */
package com.dorralia.craigslist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dorralia.craigslist.daemon.DorraLiaDaemon;
import com.dorralia.craigslist.helper.SavedSearchParam;
import com.dorralia.craigslist.helper.SendHttpRequest;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

public class DaemonTest extends AppHost {

	private int searchId;
	private ServiceController<DorraLiaDaemon> daemon;

	@Before
	public void savedSearch() {
		SavedSearchParam table = new SavedSearchParam("table", "SF bay area", 1, "furniture", 1, "false", "false");
		table.setLast_post_date("12/10/26 19:05:10");
		// The new row id is kept as an int because the daemon's notification for this search is
		// looked up under that id.
		searchId = (int) app.getDb().saveSavedSearch(table);
		// Static flags carry over between tests, so each one is reset to a fresh, online start.
		DorraLiaDaemon.firstRun = false;
		DorraLiaDaemon.offSended = false;
		DorraLiaDaemon.lastStateOnLine = true;
		DorraLiaDaemon.lastRun = 0;
	}

	@After
	public void stopDaemon() {
		daemon.destroy();
	}

	/** The running tasks: the search screen's, or none while the user is away. */
	private void searchScreenRunning(boolean running) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, DorraLiaSearch.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(running ? Arrays.asList(task) : Collections.<ActivityManager.RunningTaskInfo>emptyList());
	}

	private String storedDate() {
		return app.getDb().getSavedSearch().get(0).getLast_post_date();
	}

	@Test
	public void pollingNotifiesNewPostsAndTheNotificationOpensResults() throws Exception {
		SavedSearchParam sofa = new SavedSearchParam("sofa", "SF bay area", 1, "furniture", 1, "false", "false");
		sofa.setLast_post_date("12/09/26 19:05:10");
		int sofaId = (int) app.getDb().saveSavedSearch(sofa);
		searchScreenRunning(true);
		daemon = Robolectric.buildService(DorraLiaDaemon.class).create();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for more than one notification, meaning both saved searches have been notified.
		until(() -> shadowOf(notifications).size() > 1);
		Intent sofaIntent = shadowOf(shadowOf(notifications).getNotification(sofaId).contentIntent).getSavedIntent();
		assertEquals("sofa", ((SavedSearchParam) sofaIntent.getSerializableExtra("savedSearchParam")).getSearchKey());

		Notification notification = shadowOf(notifications).getNotification(searchId);
		// The text reads as the search key with one new post in brackets.
		assertEquals("table ( 1 ) ", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The stored date moves forward to the newest matching post only after polling has handled
		// the feed, so the test waits for it.
		until(() -> "12/10/26 22:31:42".equals(storedDate()));
		assertEquals("12/10/26 22:31:42", storedDate());

		// The notification's pending intent opens the result screen, which shows both posts, the
		// table first.
		DorraLiaSearchResult result = open(shadowOf(notification.contentIntent).getSavedIntent());
		until(() -> !result.loadingMore);
		assertEquals(Arrays.asList("Oak dining table", "Leather sofa"), rows(result.getListView(), R.id.post_tilte));
	}

	@Test
	public void handOffGoesOnAfterAFailedPassAndStopsWithTheService() throws Exception {
		searchScreenRunning(false);
		// A wait time that is not a number is stored for the first service, which is destroyed
		// once it has flagged the device as offline.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offlineEnable", true)
				.putString("offlineWaitTime", "ten").commit();
		ServiceController<DorraLiaDaemon> failed = Robolectric.buildService(DorraLiaDaemon.class).create();
		until(() -> !DorraLiaDaemon.lastStateOnLine);
		Thread.sleep(100);
		failed.destroy();

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("offlineWaitTime", "10").commit();
		// timeInState is in seconds: now minus 600 puts the change of state ten minutes back,
		// matching the wait of "10" set just above.
		DorraLiaDaemon.timeInState = System.currentTimeMillis() / 1000 - 10 * 60;
		// A 200 ms interval makes passes come quickly. The finally block puts back 120000 because
		// the field is static and later tests would otherwise keep the short interval.
		ReflectionHelpers.setStaticField(DorraLiaDaemon.class, "UPDATE_INTERVAL", 200L);
		try {
			daemon = Robolectric.buildService(DorraLiaDaemon.class).create();
			until(() -> !called("set_device_state.php").isEmpty());
			assertEquals(1, called("set_device_state.php", "state=true").size());

			daemon.destroy();
			// offSended is cleared and one second passes, about five intervals; the count staying
			// at one shows no pass ran after destroy.
			DorraLiaDaemon.offSended = false;
			Thread.sleep(1000);
			assertEquals(1, called("set_device_state.php").size());
		} finally {
			ReflectionHelpers.setStaticField(DorraLiaDaemon.class, "UPDATE_INTERVAL", 120000L);
		}
	}

	@Test
	public void awayWithOfflineOnHandsDatesToServerAfterWait() throws Exception {
		searchScreenRunning(false);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offlineEnable", true).commit();
		// The device starts out offline with ten minutes in that state, so the hand-off is due on
		// the first pass.
		DorraLiaDaemon.lastStateOnLine = false;
		DorraLiaDaemon.timeInState = System.currentTimeMillis() / 1000 - 10 * 60;
		daemon = Robolectric.buildService(DorraLiaDaemon.class).create();

		until(() -> !called("set_device_state.php").isEmpty());
		// The body is each search's id, "&", its last post date, then "&&".
		assertEquals(1, called("syncronize_from_device.php", "searchs=" + searchId + "&12/10/26 19:05:10&&").size());
		assertEquals(1, called("set_device_state.php", "state=true").size());
	}

	@Test
	public void returnTakesServersDatesBack() throws Exception {
		// The server is first given a date later than the stored one, so taking it back must
		// change the row.
		new SendHttpRequest(app).sendSyncronization(searchId + "&12/11/26 08:00:00&&");
		searchScreenRunning(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offlineEnable", true)
				.putBoolean("onlineEnable", false).commit();
		DorraLiaDaemon.lastStateOnLine = false;
		DorraLiaDaemon.offSended = true;
		daemon = Robolectric.buildService(DorraLiaDaemon.class).create();

		until(() -> !called("set_device_state.php").isEmpty());
		// Returning with onlineEnable off and offSended set makes the daemon fetch the server's
		// searches once and report the device as off.
		assertEquals(1, called("get_searchs.php").size());
		assertEquals(1, called("set_device_state.php", "state=false").size());
		assertEquals("12/11/26 08:00:00", storedDate());
	}
}
