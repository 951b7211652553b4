/*
 * Runs GalritiaMainSystemAcitivity, the screen with the home and system tabs, against the lights
 * first and second and the main_shared preferences. Tests check the commands each light logs, the
 * on state and clock the lights hold, the intents the home controls start, and what restore on the
 * system tab clears. Some paths also go through GalritiaWifiActivity. Its AP enter button starts
 * this screen, and its tab buttons return a mode result that decides which tab is shown on return.
 */
package com.galritia.lightcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.galritia.lightcontroller.data.GalritiaDataBaseBean;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.seltavik.lightcontroller.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import light.LightStandIn;

@RunWith(RobolectricTestRunner.class)
public class GalritiaMainSystemAcitivityTest extends LightsTest {

	private SharedPreferences prefs;

	@Before
	public void reset() {
		// isConnected is a static field, so it keeps its value from one test to the next unless it
		// is cleared here.
		GalritiaMainSystemAcitivity.isConnected = false;
		prefs = Phone.context().getSharedPreferences("main_shared", Context.MODE_PRIVATE);
	}

	/**
	 * Returning the controller rather than the activity lets tests pause, resume or recreate the
	 * screen.
	 */
	private static ActivityController<GalritiaMainSystemAcitivity> controller(String ips) {
		Intent intent = new Intent(Phone.context(), GalritiaMainSystemAcitivity.class);
		intent.putExtra("ip", ips);
		return Robolectric.buildActivity(GalritiaMainSystemAcitivity.class, intent).setup();
	}

	private static GalritiaMainSystemAcitivity open(String ips) {
		return controller(ips).get();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void openingAsksEachLightWhetherItIsOnAndStoresTheAnswer() throws Exception {
		// With both lights off, opening sends B11110 to each, and the answer is stored as
		// main_light_control false. With both on, a second opening stores true.
		synchronized (first) { first.on = false; }
		synchronized (second) { second.on = false; }
		open(IPS);
		awaitBoth("B11110");
		Phone.await(() -> !prefs.getBoolean("main_light_control", true));

		synchronized (first) { first.on = true; }
		synchronized (second) { second.on = true; }
		open(IPS);
		Phone.await(() -> prefs.getBoolean("main_light_control", false));
	}

	@Test
	public void apEnterButtonOpensTheMainScreenForTheDhcpServer() throws Exception {
		// The phone joins a SELTAVIK hotspot whose gateway is the loopback address. The AP enter
		// button passes that one address as the ip extra and finishes the wifi screen, so the main
		// screen started from it asks the first light and not the second.
		Phone.joinWifi("SELTAVIK-01", "127.0.0.1");
		Phone.grantLocation();
		GalritiaWifiActivity wifi = Robolectric.buildActivity(GalritiaWifiActivity.class).setup().get();
		wifi.findViewById(R.id.galritia_wifi_ap_in_btn).performClick();
		Intent intent = shadowOf(wifi).getNextStartedActivity();
		assertEquals("127.0.0.1", intent.getStringExtra("ip"));
		assertTrue(wifi.isFinishing());
		Robolectric.buildActivity(GalritiaMainSystemAcitivity.class, intent).setup();
		Phone.await(() -> first.commands.contains("B11110"));
		assertFalse(second.commands.contains("B11110"));
	}

	@Test
	public void tabsSwapHomeAndSystemAndWifiComesBackOnTheChosenTab() throws Exception {
		ActivityController<GalritiaMainSystemAcitivity> controller = controller(IPS);
		GalritiaMainSystemAcitivity main = controller.get();
		View home = main.findViewById(R.id.galritia_main_time_text);
		View restore = main.findViewById(R.id.galritia_system_restore_layout);
		assertTrue(home.isShown());
		main.findViewById(R.id.galritia_main_setting_btn_layout).performClick();
		Phone.idle();
		// The restore view is fetched again after the system tab is first shown, and this later
		// reference is the one checked from then on.
		restore = main.findViewById(R.id.galritia_system_restore_layout);
		assertTrue(restore.isShown());
		assertFalse(home.isShown());
		main.findViewById(R.id.galritia_main_home_btn_layout).performClick();
		Phone.idle();
		assertTrue(home.isShown());
		assertFalse(restore.isShown());

		Phone.grantLocation();
		// With location granted, the wifi button starts GalritiaWifiActivity for a result with
		// connected true, which enables its home button. Pressing its setting button finishes it
		// with mode 1.
		main.findViewById(R.id.galritia_main_wifi_btn_layout).performClick();
		Intent wifiIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertTrue(wifiIntent.getBooleanExtra("connected", false));
		GalritiaWifiActivity wifi = Robolectric.buildActivity(GalritiaWifiActivity.class, wifiIntent).setup().get();
		assertTrue(wifi.findViewById(R.id.galritia_main_home_btn_layout).isEnabled());
		wifi.findViewById(R.id.galritia_main_setting_btn_layout).performClick();
		assertTrue(wifi.isFinishing());
		assertEquals(1, shadowOf(wifi).getResultIntent().getIntExtra("mode", -1));

		// The wifi result is delivered, then the screen is paused and resumed; only after that
		// must the system tab, mode 1, be the one shown.
		shadowOf(main).receiveResult(wifiIntent, shadowOf(wifi).getResultCode(), shadowOf(wifi).getResultIntent());
		controller.pause().resume();
		Phone.idle();
		assertTrue(restore.isShown());
		assertFalse(home.isShown());
	}

	@Test
	public void aRecreatedScreenKeepsOneFragmentPerTab() throws Exception {
		ActivityController<GalritiaMainSystemAcitivity> controller = controller(IPS);
		controller.get().findViewById(R.id.galritia_main_setting_btn_layout).performClick();
		Phone.idle();
		// After recreation and another press of the setting tab, exactly two fragments exist, one
		// per tab, so restored fragments are not added again.
		controller.recreate();
		Phone.idle();
		GalritiaMainSystemAcitivity main = controller.get();
		main.findViewById(R.id.galritia_main_setting_btn_layout).performClick();
		Phone.idle();
		assertEquals(2, main.getFragmentManager().getFragments().size());
		assertTrue(main.findViewById(R.id.galritia_system_restore_layout).isShown());
		assertFalse(main.findViewById(R.id.galritia_main_time_text).isShown());
	}

	@Test
	public void homeClockSwitchAndSyncTime() throws Exception {
		GalritiaMainSystemAcitivity main = open(IPS);
		Phone.idle();
		// The shown clock may be this minute or the next, since the minute can turn between the
		// screen being set and these strings being built, for example at 10:59:59.9.
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		String later = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 60000));
		String shown = text(main, R.id.galritia_main_time_text);
		assertTrue(shown, shown.equals(now) || shown.equals(later));

		View lightSwitch = main.findViewById(R.id.galritia_main_control_switch_img);
		// The first press turns both lights off and stores main_light_control false; the second
		// turns both on and stores true.
		Phone.press(lightSwitch);
		Phone.await(() -> { synchronized (first) { synchronized (second) { return !first.on && !second.on; } } });
		assertFalse(prefs.getBoolean("main_light_control", true));
		Thread.sleep(300);
		Phone.press(lightSwitch);
		Phone.await(() -> { synchronized (first) { synchronized (second) { return first.on && second.on; } } });
		assertTrue(prefs.getBoolean("main_light_control", false));

		// before is cut to whole seconds because a light's clock is parsed from yyyyMMddHHmmss,
		// which has no milliseconds. At 12:00:00.750 before is 12:00:00.000, so a clock set in
		// that same second does not count as early.
		long before = System.currentTimeMillis() / 1000 * 1000;
		main.findViewById(R.id.galritia_main_sync_time_btn).performClick();
		awaitBoth("B11105");
		SimpleDateFormat clock = new SimpleDateFormat("yyyyMMddHHmmss");
		for (LightStandIn.Light light : Arrays.asList(first, second)) {
			long set;
			synchronized (light) { set = clock.parse(light.clock).getTime(); }
			assertTrue(set >= before && set <= System.currentTimeMillis());
		}
	}

	@Test
	public void homeButtonsOpenTheirScreens() {
		GalritiaMainSystemAcitivity main = open(IPS);
		// Each press of the mode selector switches the label: LPS after the first press, SPS after
		// the second.
		main.findViewById(R.id.galritia_home_schedule_mode_select_layout).performClick();
		assertEquals("LPS", text(main, R.id.galritia_home_schedule_mode));
		main.findViewById(R.id.galritia_home_schedule_mode_select_layout).performClick();
		assertEquals("SPS", text(main, R.id.galritia_home_schedule_mode));
		// The schedule opens GalritiaTimeActivity with index 2 and the ip, and adjustment opens
		// GalritiaManualActivity with normal_mode. Thunder and cloud open
		// GalritiaCloudThunderActivity with modes 1 and 0.
		main.findViewById(R.id.galritia_main_schedule_layout).performClick();
		Intent schedule = shadowOf(main).getNextStartedActivity();
		assertEquals(GalritiaTimeActivity.class.getName(), schedule.getComponent().getClassName());
		assertEquals(2, schedule.getIntExtra("index", -1));
		assertEquals(IPS, schedule.getStringExtra("ip"));

		main.findViewById(R.id.galritia_main_adjustment_layout).performClick();
		Intent manual = shadowOf(main).getNextStartedActivity();
		assertEquals(GalritiaManualActivity.class.getName(), manual.getComponent().getClassName());
		assertTrue(manual.getBooleanExtra("normal_mode", false));
		int[][] effects = {{R.id.galritia_main_thunder_layout, 1}, {R.id.galritia_main_cloud_layout, 0}};
		for (int[] effect : effects) {
			main.findViewById(effect[0]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(GalritiaCloudThunderActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(effect[1], intent.getIntExtra("mode", -1));
			assertEquals(IPS, intent.getStringExtra("ip"));
		}
	}

	@Test
	public void homeShowsTheNextPointOfTheSavedScheduleWhenShownAgain() {
		GalritiaMainSystemAcitivity main = open(IPS);
		// A type 5 schedule with two points, 23:59 and 00:00, each with six channel levels, the
		// groups split by a comma. After leaving the home tab and coming back with current_type
		// set to 5, the bars must show the 11 to 66 group. That group is the one paired with
		// 23:59, the next point at any time before 23:59.
		GalritiaDataBaseBean saved = new GalritiaDataBaseBean();
		saved.type = 5;
		saved.beginTime = "23:59;00:00";
		saved.chLight = "11;22;33;44;55;66,1;2;3;4;5;6";
		new GalritiaDatabaseOpenHelper(main).insertData(saved);
		prefs.edit().putInt("current_type", 5).commit();
		main.findViewById(R.id.galritia_main_setting_btn_layout).performClick();
		Phone.idle();
		main.findViewById(R.id.galritia_main_home_btn_layout).performClick();
		Phone.idle();
		int[] ids = {R.id.galritia_home_brightness_bulk_ch1, R.id.galritia_home_brightness_bulk_ch2,
				R.id.galritia_home_brightness_bulk_ch3, R.id.galritia_home_brightness_bulk_ch4,
				R.id.galritia_home_brightness_bulk_ch5, R.id.galritia_home_brightness_bulk_ch6};
		for (int i = 0; i < 6; i++) {
			assertEquals(String.valueOf(11 * (i + 1)), text(main, ids[i]));
		}
	}

	@Test
	public void restoreAsksFirstThenClearsEverythingAndResetsTheLights() throws Exception {
		GalritiaDatabaseOpenHelper helper = new GalritiaDatabaseOpenHelper(Phone.context());
		GalritiaDataBaseBean manual = new GalritiaDataBaseBean();
		manual.type = 1;
		manual.chLight = "1;2;3;4;5;6";
		helper.insertData(manual);
		helper.insertScanResultData(new ArrayList<>(Arrays.asList(GalritiaWifiActivityTest.device("SELTAVIK-9", "127.0.0.9"))));
		prefs.edit().putBoolean("time_is_edit", true).commit();
		// Channel 0 starts at 99 on both lights so the restore's reset to 40 is visible.
		synchronized (first) { first.levels[0] = 99; }
		synchronized (second) { second.levels[0] = 99; }

		GalritiaMainSystemAcitivity main = open(IPS);
		main.findViewById(R.id.galritia_main_setting_btn_layout).performClick();
		Phone.idle();
		main.findViewById(R.id.galritia_system_restore_layout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Cancelling closes the dialog and keeps time_is_edit and the stored scan row. Confirming
		// removes the time_is_edit key, the type 1 row and the scan rows, and sends FE1100 to both
		// lights.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertFalse(dialog.isShowing());
		assertTrue(prefs.getBoolean("time_is_edit", false));
		assertEquals(1, helper.getScanResultData().size());

		main.findViewById(R.id.galritia_system_restore_layout).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertFalse(prefs.contains("time_is_edit"));
		assertNull(helper.getData(1));
		assertEquals(0, helper.getScanResultData().size());
		awaitBoth("FE1100");
		synchronized (first) { assertEquals(40, first.levels[0]); }
		synchronized (second) { assertEquals(40, second.levels[0]); }
	}
}
