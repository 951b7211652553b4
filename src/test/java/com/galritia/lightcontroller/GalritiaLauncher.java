/*
 * Runs the app once from its launcher entry under Robolectric. Native graphics mode is used so the
 * decor view draws into a real bitmap. The phone is put on a light's hotspot and given location
 * permission before the activity is built. After one simulated second the screen is read, printing
 * its texts and writing target/screen.png.
 */
package com.galritia.lightcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the phone would: on a light's hotspot, location granted, the launcher activity
 * taken from the package manager. Prints the texts on screen and saves target/screen.png.
 * Run with: mvn -q test -Dtest=GalritiaLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalritiaLauncher {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The host comes from the light.host system property and falls back to the loopback
		// address when that property is unset.
		Phone.joinWifi("SELTAVIK-LIGHT", System.getProperty("light.host", "127.0.0.1"));
		Phone.grantLocation();

		// The activity class is whatever the manifest marks as launcher, resolved through the
		// package manager, so no class is named here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Advancing the main looper by one simulated second lets messages posted with a delay
		// during startup run before the screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's laid-out size; createBitmap throws for a zero width or
		// height, so the view must already be measured.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screen.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("saved " + out.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first; a view that is not VISIBLE is skipped together with all its
	 * children, and empty texts are not printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
