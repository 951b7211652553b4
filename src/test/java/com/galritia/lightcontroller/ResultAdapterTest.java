package com.galritia.lightcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.seltavik.lightcontroller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;

import mediatek.android.IoTManager.DeviceBean;

@RunWith(RobolectricTestRunner.class)
public class ResultAdapterTest extends LightsTest {

	/**
	 * Set by listing(), so it is only usable after listing() has run.
	 */
	private GalritiaDatabaseOpenHelper helper;

	private GalritiaWifiActivity listing(String... ips) throws Exception {
		helper = new GalritiaDatabaseOpenHelper(Phone.context());
		ArrayList<DeviceBean> devices = new ArrayList<DeviceBean>();
		for (String ip : ips) {
			devices.add(GalritiaWifiActivityTest.device("SELTAVIK-" + ip, ip));
		}
		helper.insertScanResultData(devices);
		Phone.joinWifi("HomeNet", "127.0.0.1");
		Phone.grantLocation();
		// Built with no intent, so no "select" extra is passed and the list comes only from the
		// table.
		GalritiaWifiActivity activity = Robolectric.buildActivity(GalritiaWifiActivity.class).setup().get();
		Phone.idle();
		return activity;
	}

	private static ListView list(GalritiaWifiActivity activity) {
		return activity.findViewById(R.id.galritia_wifi_sta_search_result_listview);
	}

	private static View row(GalritiaWifiActivity activity, int position) {
		ListView list = list(activity);
		return list.getAdapter().getView(position, null, list);
	}

	private static void tap(GalritiaWifiActivity activity, int position) {
		// The position doubles as the item id.
		list(activity).performItemClick(row(activity, position), position, position);
	}

	private static int icon(View row) {
		ImageView select = row.findViewById(R.id.galritia_wifi_sta_search_result_select_icon);
		// Reports which drawable resource the select icon was created from, which shows the row's
		// selection.
		return shadowOf(select.getDrawable()).getCreatedFromResId();
	}

	private void rename(GalritiaWifiActivity activity, int position, String name) {
		row(activity, position).findViewById(R.id.galritia_wifi_sta_search_result_edit_icon).performClick();
		// The edit icon opens an AlertDialog whose view is an EditText; the positive button
		// applies the text.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	@Test
	public void tapSelectsAndTapAgainUnselects() throws Exception {
		GalritiaWifiActivity activity = listing("127.0.0.1", "127.0.0.2");
		// Selecting row 0 leaves row 1 unselected, and a second tap unselects row 0.
		assertEquals(R.drawable.galritia_wifi_sta_search_result_unselect_icon, icon(row(activity, 0)));
		tap(activity, 0);
		assertEquals(R.drawable.galritia_wifi_sta_search_result_select_icon, icon(row(activity, 0)));
		assertEquals(R.drawable.galritia_wifi_sta_search_result_unselect_icon, icon(row(activity, 1)));
		tap(activity, 0);
		assertEquals(R.drawable.galritia_wifi_sta_search_result_unselect_icon, icon(row(activity, 0)));
	}

	@Test
	public void renameIsShownAndKeptAndAnEmptyNameChangesNothing() throws Exception {
		GalritiaWifiActivity activity = listing("127.0.0.1");
		rename(activity, 0, "Reef tank");
		assertEquals("Reef tank", helper.getScanResultRename("SELTAVIK-127.0.0.1"));
		// An empty name leaves the stored rename as it was. A new activity then reads the name
		// back from the table, so the rename survives the screen.
		rename(activity, 0, "");
		assertEquals("Reef tank", helper.getScanResultRename("SELTAVIK-127.0.0.1"));
		GalritiaWifiActivity again = Robolectric.buildActivity(GalritiaWifiActivity.class).setup().get();
		Phone.idle();
		assertEquals("Reef tank", ((TextView) row(again, 0).findViewById(R.id.galritia_wifi_sta_search_ssid_text)).getText().toString());
	}

	@Test
	public void deleteRemovesTheRowAndItsTableRow() throws Exception {
		GalritiaWifiActivity activity = listing("127.0.0.1", "127.0.0.2");
		// The delete icon removes both the list row and its table row, leaving 127.0.0.2.
		row(activity, 0).findViewById(R.id.galritia_wifi_sta_search_result_delete_icon).performClick();
		assertEquals(1, list(activity).getAdapter().getCount());
		assertEquals(1, helper.getScanResultData().size());
		assertEquals("127.0.0.2", helper.getScanResultData().get(0).ip);
	}

	@Test
	public void connectOpensTheMainScreenWithTheSelectedLights() throws Exception {
		GalritiaWifiActivity activity = listing("127.0.0.1", "127.0.0.2");
		tap(activity, 0);
		tap(activity, 1);
		// With both rows selected, connect finishes the screen and starts the main screen with the
		// addresses joined in list order. Once set up, the main screen must send B11110 to each
		// light.
		activity.findViewById(R.id.galritia_wifi_sta_search_result_connect_btn_1).performClick();
		Phone.await(activity::isFinishing);
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalritiaMainSystemAcitivity.class.getName(), main.getComponent().getClassName());
		assertEquals(IPS, main.getStringExtra("ip"));
		Robolectric.buildActivity(GalritiaMainSystemAcitivity.class, main).setup();
		awaitBoth("B11110");
	}

	@Test
	public void connectWaitsForALightThatAnswersLast() throws Exception {
		// A light too busy to take the connection: its queue is full, so the probe waits out its
		// timeout while the other light answers at once.
		try (ServerSocket busy = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.3"))) {
			ArrayList<Socket> queue = new ArrayList<Socket>();
			try {
				while (true) {
					Socket waiting = new Socket();
					queue.add(waiting);
					waiting.connect(busy.getLocalSocketAddress(), 200);
				}
			} catch (SocketTimeoutException full) {
				// The queue is full.
			}
			GalritiaWifiActivity activity = listing("127.0.0.3", "127.0.0.1");
			tap(activity, 0);
			tap(activity, 1);
			activity.findViewById(R.id.galritia_wifi_sta_search_result_connect_btn_1).performClick();
			// The wait ends once the screen either finishes or the table drops to one row.
			Phone.await(() -> activity.isFinishing() || helper.getScanResultData().size() == 1);
			// The pause and idle let any message the probe threads posted be handled. The busy
			// light is then dropped: the screen stays open, starts nothing, and lists one row.
			Thread.sleep(200);
			Phone.idle();
			assertFalse(activity.isFinishing());
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertEquals(1, list(activity).getAdapter().getCount());
			for (Socket waiting : queue) {
				waiting.close();
			}
		}
	}

	@Test
	public void anUnreachableLightIsDroppedWithADialog() throws Exception {
		GalritiaWifiActivity activity = listing("127.0.0.1", "127.0.0.3");
		tap(activity, 0);
		Phone.idle();
		activity.findViewById(R.id.galritia_wifi_sta_search_result_connect_btn_1).performClick();
		// The probe threads drop the light from the list before the screen is told; as on the
		// phone, its message is handled before the next layout.
		long end = System.currentTimeMillis() + 10000;
		// The wait is capped at 10 seconds and does not run the looper while the table still has
		// both rows.
		while (helper.getScanResultData().size() > 1 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		Phone.idle();
		// The unreachable light is gone from both the list and the table, the dialog shows the
		// unconnect text, and the screen stays open.
		assertEquals(1, list(activity).getAdapter().getCount());
		assertEquals("127.0.0.1", helper.getScanResultData().get(0).ip);
		assertEquals(activity.getString(R.string.galritia_wifi_unconnect_text),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		assertTrue(!activity.isFinishing());
	}
}
