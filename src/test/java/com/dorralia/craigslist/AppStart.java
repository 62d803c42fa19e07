/*
 * Launches the app's launcher screen under Robolectric, with StandIn serving the site files under
 * stubs/server/site, then creates and starts the service that the screen asked for. It prints the
 * screen's class, the service's name and the text of the location, category and search fields, and
 * saves a PNG of the window to target/start.png. The screen and service classes come from
 * resolving intents through the package manager, so the run follows whatever the manifest
 * declares.
 */
package com.dorralia.craigslist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, with stubs/server's stand-in answering for the servers:
 * the launcher screen and the service it asks for. Run by the README's start command; left out of
 * mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandIn.start(new File("stubs/server/site"));
		Application app = RuntimeEnvironment.getApplication();
		// The device id is set before any screen is built, so code that reads it while the screen
		// is being created already sees this value.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();

		// This is the first service the screen asked to start while setup ran it through create,
		// start and resume.
		Intent asked = shadowOf(screen).getNextStartedService();
		String serviceName = app.getPackageManager().resolveService(asked, 0).serviceInfo.name;
		// startCommand passes flags 0 and start id 1, the way the system delivers a first start.
		Robolectric.buildService(Class.forName(serviceName).asSubclass(Service.class), asked).create()
				.startCommand(0, 1);

		System.out.println("Screen:   " + screen.getClass().getSimpleName());
		System.out.println("Service:  " + serviceName);
		System.out.println("Location: " + ((TextView) screen.findViewById(R.id.location)).getText());
		System.out.println("Category: " + ((TextView) screen.findViewById(R.id.category)).getText());
		System.out.println("Search:   " + ((TextView) screen.findViewById(R.id.search_key)).getText());

		View window = screen.getWindow().getDecorView();
		// With the NATIVE graphics mode, drawing the decor view into this bitmap renders real
		// pixels, so the PNG shows the laid-out screen.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// FileOutputStream does not create the target directory, so target/ must already exist;
		// try-with-resources closes the file even if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
