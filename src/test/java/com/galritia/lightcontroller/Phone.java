package com.galritia.lightcontroller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.app.Activity;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The phone's part in tests: its Wi-Fi, its permissions, and waiting for the app. */
final class Phone {

	private Phone() {}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Connected to the given SSID; the DHCP server is the given address. */
	static void joinWifi(String ssid, String dhcpServer) throws Exception {
		Context context = context();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports Wi-Fi as connected to the connectivity service as well as the Wi-Fi service.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = wifi.getConnectionInfo();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		// Empty scan results, so a scan finds nothing.
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.serverAddress = ByteBuffer.wrap(InetAddress.getByName(dhcpServer).getAddress())
				.order(ByteOrder.LITTLE_ENDIAN).getInt();
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	static void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Runs the main looper until the condition holds; replies from the app's sockets come in real time. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Fails after 15 seconds of wall time, with at least one check made.
		long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
		while (true) {
			// Advances the looper clock 100 ms so delayed messages run. The sleep below lets
			// socket threads work in real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.nanoTime() < end);
			Thread.sleep(20);
		}
	}

	/** A finger down on the view, as the app's switches listen for. */
	static void press(View view) {
		// Only a down event; no up follows.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/** A drag of the seek bar that ends at the given fraction of its width. */
	static void drag(SeekBar bar, float fraction) {
		// Maps the fraction onto the track inside the padding: 0.5 on width 200 with padding 10
		// each side gives 10 + 0.5 × 180 = 100.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Sets the time picker that is showing and presses its OK. */
	static void pick(int hour, int minute) {
		// The latest dialog must be the time picker, or the cast fails.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The view of the fragment the activity shows; the others are hidden. */
	static View shownFragment(Activity activity) {
		// The first fragment not hidden wins.
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (!fragment.isHidden()) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no fragment shown");
	}

	static void idle() {
		// Runs only what is due now, without advancing the clock as await does.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
