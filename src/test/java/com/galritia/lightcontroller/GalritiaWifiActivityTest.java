/*
 * Checks what the Wi-Fi start screen reports for the network state set up through Phone. With no
 * connection it shows None; on the SSID SELTAVIK-01 it reports AP mode; on another network it
 * reports STA mode and lists the lights stored in the database. It also covers how the screen
 * reacts to the location permission answer and opens each mode's info screen. Devices are stored
 * through GalritiaDatabaseOpenHelper before the activity starts, so onCreate reads them.
 */
package com.galritia.lightcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.seltavik.lightcontroller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import mediatek.android.IoTManager.DeviceBean;

@RunWith(RobolectricTestRunner.class)
public class GalritiaWifiActivityTest {

	/**
	 * The activity is given the package's launch intent, so it starts with no extras, as it would
	 * from the launcher.
	 */
	private static GalritiaWifiActivity start() {
		return Robolectric.buildActivity(GalritiaWifiActivity.class,
				Phone.context().getPackageManager().getLaunchIntentForPackage(Phone.context().getPackageName()))
				.setup().get();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a device with only its SSID and address set; ResultAdapterTest uses it too.
	 */
	static DeviceBean device(String ssid, String ip) {
		DeviceBean bean = new DeviceBean();
		bean.ssid = ssid;
		bean.ip = ip;
		return bean;
	}

	@Test
	public void withoutWifiShowsNoneAndNoEnterButton() {
		// Location is granted but no Wi-Fi state is set, so both status texts read None, the none
		// messages show, and the enter and connect buttons are gone.
		Phone.grantLocation();
		GalritiaWifiActivity activity = start();
		assertEquals("None", text(activity, R.id.galritia_wifi_main_pattern_avialable_text));
		assertEquals("None", text(activity, R.id.galritia_wifi_main_connected_ssid_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.galritia_wifi_ap_none_txt).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.galritia_wifi_sta_none_txt).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.galritia_wifi_ap_in_btn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.galritia_wifi_sta_search_result_connect_btn_1).getVisibility());
	}

	@Test
	public void onLightHotspotShowsApModeSsidAndEnterButton() throws Exception {
		Phone.joinWifi("SELTAVIK-01", "127.0.0.1");
		Phone.grantLocation();
		GalritiaWifiActivity activity = start();
		// With SELTAVIK-01 connected, the screen reports AP, shows the SSID in two places, and
		// replaces the none text with the enter button.
		assertEquals("AP", text(activity, R.id.galritia_wifi_main_pattern_avialable_text));
		assertEquals("SELTAVIK-01", text(activity, R.id.galritia_wifi_main_connected_ssid_text));
		assertEquals("SELTAVIK-01", text(activity, R.id.galritia_wifi_ap_content_txt));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.galritia_wifi_ap_in_btn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.galritia_wifi_ap_none_txt).getVisibility());
	}

	@Test
	public void onHomeWifiShowsStaModeAndTheStoredLights() throws Exception {
		// Two devices are stored before start; in STA mode the list shows both in stored order,
		// with the search layout and connect button visible.
		new GalritiaDatabaseOpenHelper(Phone.context()).insertScanResultData(new ArrayList<DeviceBean>(Arrays.asList(
				device("SELTAVIK-LIGHT-1", "127.0.0.1"), device("SELTAVIK-LIGHT-2", "127.0.0.2"))));
		Phone.joinWifi("HomeNet", "127.0.0.1");
		Phone.grantLocation();
		GalritiaWifiActivity activity = start();
		Phone.idle();
		assertEquals("STA", text(activity, R.id.galritia_wifi_main_pattern_avialable_text));
		assertEquals("HomeNet", text(activity, R.id.galritia_wifi_main_connected_ssid_text));
		ListView list = activity.findViewById(R.id.galritia_wifi_sta_search_result_listview);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("SELTAVIK-LIGHT-1", ((DeviceBean) list.getAdapter().getItem(0)).ssid);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.galritia_wifi_sta_search_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.galritia_wifi_sta_search_result_connect_btn_1).getVisibility());
	}

	@Test
	public void reopenedWithMoreLightsThanAreStoredShowsTheStoredOnes() throws Exception {
		new GalritiaDatabaseOpenHelper(Phone.context()).insertScanResultData(new ArrayList<DeviceBean>(Arrays.asList(
				device("SELTAVIK-LIGHT-1", "127.0.0.1"))));
		Phone.joinWifi("HomeNet", "127.0.0.1");
		Phone.grantLocation();
		// The intent passes two devices with the first selected, but only one is stored. The list
		// shows that one stored device, carrying the selection from the passed list.
		ArrayList<DeviceBean> passed = new ArrayList<DeviceBean>(Arrays.asList(
				device("SELTAVIK-LIGHT-1", "127.0.0.1"), device("SELTAVIK-LIGHT-2", "127.0.0.2")));
		passed.get(0).isSelect = true;
		Intent intent = new Intent(Phone.context(), GalritiaWifiActivity.class).putExtra("select", passed);
		GalritiaWifiActivity activity = Robolectric.buildActivity(GalritiaWifiActivity.class, intent).setup().get();
		Phone.idle();
		ListView list = activity.findViewById(R.id.galritia_wifi_sta_search_result_listview);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(((DeviceBean) list.getAdapter().getItem(0)).isSelect);
	}

	@Test
	public void refusedLocationClosesTheScreen() {
		// Without a grant the screen asks for location on start. Both denied closes it, one of the
		// two granted keeps it open, and empty arrays, as when the request is interrupted, close
		// it too.
		GalritiaWifiActivity activity = start();
		assertFalse(activity.isFinishing());
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		activity.onRequestPermissionsResult(321, asked,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertTrue(activity.isFinishing());

		GalritiaWifiActivity approximate = start();
		approximate.onRequestPermissionsResult(321, asked,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		assertFalse(approximate.isFinishing());
		GalritiaWifiActivity interrupted = start();
		interrupted.onRequestPermissionsResult(321, new String[0], new int[0]);
		assertTrue(interrupted.isFinishing());
	}

	@Test
	public void modeImagesOpenInfoScreensWhoseBackCloses() throws Exception {
		Phone.joinWifi("SELTAVIK-01", "127.0.0.1");
		Phone.grantLocation();
		GalritiaWifiActivity activity = start();
		// Each pair is an image id and which info screen it must open, 0 for AP and 1 for STA.
		// Each info screen's header reads its mode, and its back image finishes it.
		int[][] pairs = {{R.id.galritia_wifi_ap_mode_Img, 0}, {R.id.galritia_wifi_sta_mode_img, 1}};
		for (int[] pair : pairs) {
			activity.findViewById(pair[0]).performClick();
			Intent opened = shadowOf(activity).getNextStartedActivity();
			Class<? extends android.app.Activity> type = pair[1] == 0 ? ApInfoActivity.class : StaInfoActivity.class;
			assertEquals(type.getName(), opened.getComponent().getClassName());
			android.app.Activity info = Robolectric.buildActivity(type, opened).setup().get();
			assertEquals(pair[1] == 0 ? "AP mode" : "STA mode", text(info, R.id.galritia_header_txt));
			info.findViewById(R.id.galritia_header_back_img).performClick();
			assertTrue(info.isFinishing());
		}
	}
}
