package com.dorralia.craigslist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorralia.craigslist.database.CraigsDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test on a new device in Robolectric, with the stand-in answering for the servers:
 * screens are opened as the system resolves their intents.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	/**
	 * Static, so it counts across all tests in the JVM and each test gets its own device id.
	 */
	private static int devices = 0;

	protected DorraLiaApp app;
	protected String device;

	@Before
	public void newDevice() throws IOException {
		StandIn.start(SiteData.make());
		// Dates are formatted in the default zone, so expected times in the tests assume UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// The database's holder outlives a test's application.
		ReflectionHelpers.setStaticField(CraigsDB.class, "_instance", null);
		app = (DorraLiaApp) RuntimeEnvironment.getApplication();
		// A new id per test keeps recorded calls apart, as called() matches on the device.
		device = "device" + (++devices);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(device);
	}

	/** The activity that the intent resolves to, created, started and resumed. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		// An action that no activity declares throws here.
		String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return (T) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
	}

	protected static Intent next(Activity activity) {
		// Takes the intent off the queue: each call returns the next started one, or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The search form with the key typed in. */
	protected DorraLiaSearch form(String key) throws ClassNotFoundException {
		DorraLiaSearch form = open(new Intent("com.dorralia.craigslist.action.SEARCH"));
		((EditText) form.findViewById(R.id.search_key)).setText(key);
		return form;
	}

	/** The result screen of the form's search, once its posts are in. */
	protected DorraLiaSearchResult results(DorraLiaSearch form) throws Exception {
		form.findViewById(R.id.btsearch).performClick();
		DorraLiaSearchResult result = open(next(form));
		// Waits until the result screen's loadingMore flag is false.
		until(() -> !result.loadingMore);
		return result;
	}

	/** Waits, letting the main thread run, until the condition holds or ten seconds pass. */
	protected static void until(BooleanSupplier condition) throws InterruptedException {
		// 100 turns of 100 ms make the ten seconds. A condition still false then is not an error;
		// the caller's asserts decide.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// One last idle runs what was posted after the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the view with this id in each row the list shows. */
	protected static List<String> rows(ListView list, int id) {
		// Idling first lets pending layout add rows; only rows laid out as children are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(id);
			// Rows without a view of that id are left out.
			if (text != null) {
				rows.add(text.getText().toString());
			}
		}
		return rows;
	}

	protected static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		return ((TextView) view).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** This device's calls to the app's server script that hold every part. */
	protected List<String> called(String script, String... parts) {
		// The script name and this device join the parts, so calls from other devices don't count.
		List<String> all = new ArrayList<String>(Arrays.asList(parts));
		all.add(script);
		all.add("device=" + device);
		return StandIn.requests(all.toArray(new String[0]));
	}

	protected void disconnect() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only mobile data is marked disconnected; other network types keep their state.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, false));
	}
}
