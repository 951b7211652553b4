/*
 * Drives the SmartConnection screen as opened from the Wi-Fi screen. Before each test the phone is
 * on HomeNet with location granted. openFromStaImage clicks the STA image, checks that the started
 * intent targets SmartConnection and builds that screen. loader reads the screen's private
 * JniLoader by reflection, so a test can see what was handed to the library and whether a run is
 * going. The tests cover a run that finds and stores lights, the failure dialog's retry and
 * cancel, the cancel button, the password eye, and leaving by either back.
 */
package com.galritia.lightcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.mediatek.demo.smartconnection.JniLoader;
import com.seltavik.lightcontroller.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

import mediatek.android.IoTManager.DeviceBean;
import mediatek.android.IoTManager.SmartConnection;

@RunWith(RobolectricTestRunner.class)
public class SmartConnectionTest extends LightsTest {

	/**
	 * Kept as a controller so a test can pause and resume the Wi-Fi screen.
	 */
	private ActivityController<GalritiaWifiActivity> wifiScreen;

	@Before
	public void onHomeWifi() throws Exception {
		// The SSID field of the SmartConnection screen is expected to be prefilled from this
		// network.
		Phone.joinWifi("HomeNet", "127.0.0.1");
		Phone.grantLocation();
		wifiScreen = Robolectric.buildActivity(GalritiaWifiActivity.class).setup();
	}

	private SmartConnection openFromStaImage() {
		wifiScreen.get().findViewById(R.id.galritia_wifi_sta_in_img).performClick();
		Intent intent = shadowOf(wifiScreen.get()).getNextStartedActivityForResult().intent;
		assertEquals(SmartConnection.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SmartConnection.class, intent).setup().get();
	}

	/**
	 * The field must be named mLoader; if it is renamed, getDeclaredField throws
	 * NoSuchFieldException.
	 */
	private static JniLoader loader(SmartConnection activity) throws Exception {
		Field field = SmartConnection.class.getDeclaredField("mLoader");
		field.setAccessible(true);
		return (JniLoader) field.get(activity);
	}

	@Test
	public void startHandsTheNetworkToTheLibraryThenFindsAndStoresBothLights() throws Exception {
		SmartConnection connection = openFromStaImage();
		assertEquals("HomeNet", ((EditText) connection.findViewById(R.id.galritia_wifi_sta_connection_ssid_edittext)).getText().toString());
		((EditText) connection.findViewById(R.id.galritia_wifi_sta_connection_password_edittext)).setText("secret");
		connection.findViewById(R.id.galritia_wifi_sta_connection_start_btn).performClick();
		// What the user typed reaches the library unchanged, and Start stays disabled while the
		// run goes on.
		assertEquals("HomeNet", loader(connection).ssid);
		assertEquals("secret", loader(connection).password);
		assertFalse(connection.findViewById(R.id.galritia_wifi_sta_connection_start_btn).isEnabled());

		// The screen finishes itself after discovery. Each stored device's ssid field must hold
		// the name of the light at that device's ip.
		Phone.await(connection::isFinishing);
		List<DeviceBean> stored = new GalritiaDatabaseOpenHelper(connection).getScanResultData();
		assertEquals(2, stored.size());
		for (DeviceBean device : stored) {
			assertEquals(device.ssid, lights.light(device.ip).name);
		}

		// Pausing and resuming makes the Wi-Fi screen show the stored lights in its list.
		wifiScreen.pause().resume();
		Phone.idle();
		android.widget.ListView list = wifiScreen.get().findViewById(R.id.galritia_wifi_sta_search_result_listview);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void withNoLightAnsweringRetryStartsAgainAndCancelEnablesStart() throws Exception {
		// With the lights stopped nothing answers, so the run ends in the failure dialog and the
		// screen stays open.
		lights.stop();
		SmartConnection connection = openFromStaImage();
		connection.findViewById(R.id.galritia_wifi_sta_connection_start_btn).performClick();
		Phone.await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
		AlertDialog failed = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertFalse(connection.isFinishing());

		// The positive button retries: Start is disabled again, the loader runs again, and a
		// second, different dialog must follow.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertFalse(connection.findViewById(R.id.galritia_wifi_sta_connection_start_btn).isEnabled());
		assertTrue(loader(connection).running);
		Phone.await(() -> ShadowAlertDialog.getLatestDialog() != failed && ShadowAlertDialog.getLatestDialog().isShowing());

		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button only re-enables Start and leaves the screen open.
		Phone.idle();
		assertTrue(connection.findViewById(R.id.galritia_wifi_sta_connection_start_btn).isEnabled());
		assertFalse(connection.isFinishing());
	}

	@Test
	public void cancelStopsARunEyeTogglesThePasswordAndBackCloses() throws Exception {
		SmartConnection connection = openFromStaImage();
		ProgressBar bar = connection.findViewById(R.id.galritia_wifi_sta_connecting_progressbar);
		connection.findViewById(R.id.galritia_wifi_sta_connection_start_btn).performClick();
		Phone.await(() -> bar.getProgress() > 50);
		connection.findViewById(R.id.galritia_wifi_sta_connection_cancel_btn).performClick();
		assertFalse(loader(connection).running);
		assertTrue(connection.findViewById(R.id.galritia_wifi_sta_connection_start_btn).isEnabled());
		// Five idle seconds after the cancel must leave the bar at 0, so nothing from the stopped
		// run moves it again. The second start checks that a new run can follow.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertEquals(0, bar.getProgress());
		connection.findViewById(R.id.galritia_wifi_sta_connection_start_btn).performClick();
		Phone.await(() -> bar.getProgress() > 2);
		connection.findViewById(R.id.galritia_wifi_sta_connection_cancel_btn).performClick();

		EditText password = connection.findViewById(R.id.galritia_wifi_sta_connection_password_edittext);
		ImageView eye = connection.findViewById(R.id.galritia_wifi_sta_connection_password_showpassword);
		// 0x81 is the text class with the password variation; 0x90 is the visible-password
		// variation. Each click swaps both the input type and the eye icon.
		assertEquals(0x81, password.getInputType());
		eye.performClick();
		assertEquals(0x90, password.getInputType());
		assertEquals(R.drawable.galritia_wifi_sta_connection_password_showpassword_see_icon, shadowOf(eye.getDrawable()).getCreatedFromResId());
		eye.performClick();
		assertEquals(0x81, password.getInputType());
		assertEquals(R.drawable.galritia_wifi_sta_connection_password_showpassword_icon, shadowOf(eye.getDrawable()).getCreatedFromResId());

		connection.findViewById(R.id.galritia_header_back_img).performClick();
		assertTrue(connection.isFinishing());
	}

	@Test
	public void leavingWithSystemBackEndsTheRun() throws Exception {
		lights.stop();
		wifiScreen.get().findViewById(R.id.galritia_wifi_sta_in_img).performClick();
		ActivityController<SmartConnection> controller = Robolectric.buildActivity(SmartConnection.class,
				shadowOf(wifiScreen.get()).getNextStartedActivityForResult().intent).setup();
		SmartConnection connection = controller.get();
		connection.findViewById(R.id.galritia_wifi_sta_connection_start_btn).performClick();
		ProgressBar bar = connection.findViewById(R.id.galritia_wifi_sta_connecting_progressbar);
		Phone.await(() -> bar.getProgress() > 5);
		// After back and destroy, the loader has stopped. Sixty idle seconds neither move the bar
		// nor show a failure dialog, so no pending step of the run outlives the screen.
		connection.onBackPressed();
		controller.pause().stop().destroy();
		assertFalse(loader(connection).running);
		int progress = bar.getProgress();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
		assertEquals(progress, bar.getProgress());
		assertEquals(null, ShadowAlertDialog.getLatestDialog());
	}
}
