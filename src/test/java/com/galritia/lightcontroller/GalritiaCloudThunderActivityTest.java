/*
 * Drives GalritiaCloudThunderActivity under Robolectric in both modes and checks what each user
 * action leads to: the settings the two lights first and second hold, the rows the database helper
 * keeps (type 3 for cloud, type 2 for thunder), and the screen and dialog state. Each test opens
 * the activity the way the home tab does, with the ip and mode extras, then presses switches,
 * drags seek bars or picks times and waits on the lights' fields. Index 5 of a light's cloud or
 * thunder array is what awaitBoth compares. The tests expect 1 after run-now on, 3 after it goes
 * off or the screen is left, 0 after auto on and 4 after auto off.
 */
package com.galritia.lightcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galritia.lightcontroller.data.GalritiaDataBaseBean;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.galritia.lightcontroller.fragment.GalritiaThunderFragment;
import com.seltavik.lightcontroller.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Function;

import light.LightStandIn;

@RunWith(RobolectricTestRunner.class)
public class GalritiaCloudThunderActivityTest extends LightsTest {

	/**
	 * Values of the mode extra; the home tab test expects its cloud layout to send 0 and its
	 * thunder layout 1.
	 */
	private static final int CLOUD = 0, THUNDER = 1;
	private GalritiaDatabaseOpenHelper helper;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		helper = new GalritiaDatabaseOpenHelper(Phone.context());
		// The main_shared preferences, where the auto tests read is_cloud_auto and is_auto after a
		// refused overlap.
		prefs = Phone.context().getSharedPreferences("main_shared", Context.MODE_PRIVATE);
	}

	/** As the home tab's cloud (0) and thunder (1) buttons start it. */
	private static ActivityController<GalritiaCloudThunderActivity> open(int mode) {
		// The ip extra carries IPS, which the schedule test later expects to be passed on to
		// GalritiaTimeActivity. setup() takes the activity through create, start and resume, and
		// the idle lets posted work finish before any view is read.
		Intent intent = new Intent(Phone.context(), GalritiaCloudThunderActivity.class);
		intent.putExtra("ip", IPS);
		intent.putExtra("mode", mode);
		ActivityController<GalritiaCloudThunderActivity> controller =
				Robolectric.buildActivity(GalritiaCloudThunderActivity.class, intent).setup();
		Phone.idle();
		return controller;
	}

	/**
	 * Searches only the view of the fragment that Phone.shownFragment returns, not the whole
	 * activity window.
	 */
	private static View view(GalritiaCloudThunderActivity activity, int id) {
		return Phone.shownFragment(activity).findViewById(id);
	}

	/** Waits until both lights hold a setting for which the check holds. */
	private void awaitBoth(Function<LightStandIn.Light, int[]> setting, int type) throws InterruptedException {
		// Both lights are checked on each evaluation. Each one is read inside a lock on that
		// light, as every test does when it reads a light's arrays. A null array fails the check,
		// so the wait also covers a light that has not been sent that setting yet.
		Phone.await(() -> {
			for (LightStandIn.Light light : new LightStandIn.Light[] {first, second}) {
				synchronized (light) {
					int[] value = setting.apply(light);
					if (value == null || value[5] != type) {
						return false;
					}
				}
			}
			return true;
		});
	}

	/**
	 * Clicks the given button of the most recently shown AlertDialog, then idles so whatever the
	 * click posts has run before the next assertion.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		Phone.idle();
	}

	/**
	 * Builds a row of the given type with only the window times and a light of 50 set. The tests
	 * insert type 2 or 3 with 00:00 to 23:59, a window spanning the whole day, so it overlaps
	 * whatever window the activity holds.
	 */
	private static GalritiaDataBaseBean window(int type, String begin, String end) {
		GalritiaDataBaseBean bean = new GalritiaDataBaseBean();
		bean.type = type;
		bean.beginTime = begin;
		bean.endTime = end;
		bean.light = 50;
		return bean;
	}

	/**
	 * Returns the drawable resource id the switch image was created from. Tests compare it with
	 * R.drawable.galritia_switch_off to see that a refused switch-on left the switch drawn off.
	 */
	private static int switchImage(GalritiaCloudThunderActivity activity, int id) {
		return shadowOf(((ImageView) view(activity, id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(GalritiaCloudThunderActivity activity, int id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	/** Picks the window's start and then its end, as the two time fields open their pickers. */
	private static void pickWindow(GalritiaCloudThunderActivity activity, int fromHour, int toHour, int toMinute) {
		// The from field is clicked and answered before the to field, so pickWindow(activity, 0,
		// 11, 5) yields a window of 00:00 to 11:05.
		view(activity, R.id.galritia_cloud_thunder_control_timerpicker_from_layout).performClick();
		Phone.pick(fromHour, 0);
		view(activity, R.id.galritia_cloud_thunder_control_timerpicker_to_layout).performClick();
		Phone.pick(toHour, toMinute);
	}

	@Test
	public void cloudPickersApplyTheWindowAndWarnOfAnEndBeforeTheStart() throws Exception {
		GalritiaCloudThunderActivity activity = open(CLOUD).get();
		// Run-now is turned on first and confirmed on both lights, so the picked window goes to
		// lights already running the cloud setting.
		Phone.press(view(activity, R.id.galritia_cloud_thunder_runNow_switch_img));
		awaitBoth(light -> light.cloud, 1);
		pickWindow(activity, 0, 11, 5);
		assertEquals("00:00", text(activity, R.id.galritia_cloud_thunder_control_timer_text_from));
		assertEquals("11:05", text(activity, R.id.galritia_cloud_thunder_control_timer_text_to));
		// Index 0 of the cloud array takes the start hour, and indexes 2 and 3 take the end hour
		// and minute, so 00:00 to 11:05 shows as 0, 11 and 5 on the second light. The type 3 row
		// holds the same end as text.
		Phone.await(() -> { synchronized (second) { return second.cloud[0] == 0 && second.cloud[2] == 11 && second.cloud[3] == 5; } });
		assertEquals("11:05", ((GalritiaDataBaseBean) helper.getData(3)).endTime);

		// Moving the start to 12:00 puts it after the 11:05 end. The end-time warning appears
		// while the from text already reads 12:00, and the positive answer stores beginTime 12:00
		// and sends hour 12 to the first light.
		view(activity, R.id.galritia_cloud_thunder_control_timerpicker_from_layout).performClick();
		Phone.pick(12, 0);
		assertEquals(activity.getString(R.string.galritia_dialog_content_end_time),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		assertEquals("12:00", text(activity, R.id.galritia_cloud_thunder_control_timer_text_from));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("12:00", ((GalritiaDataBaseBean) helper.getData(3)).beginTime);
		Phone.await(() -> { synchronized (first) { return first.cloud[0] == 12; } });
	}

	@Test
	public void cloudRunNowSendsAndResendsChangesAndOffStopsIt() throws Exception {
		ActivityController<GalritiaCloudThunderActivity> controller = open(CLOUD);
		GalritiaCloudThunderActivity activity = controller.get();
		Phone.press(view(activity, R.id.galritia_cloud_thunder_runNow_switch_img));
		// The cloud row exists straight after the press with no wait, while the lights' state is
		// awaited; their first setting carries 35 at index 4 and 5 at index 6.
		assertNotNull(helper.getData(3));
		awaitBoth(light -> light.cloud, 1);
		synchronized (first) { assertEquals(35, first.cloud[4]); assertEquals(5, first.cloud[6]); }

		SeekBar level = (SeekBar) view(activity, R.id.galritia_cloud_thunder_control_seekbar);
		// An 80% drag of the level bar must reach index 4 of the second light as the bar's
		// resulting progress.
		Phone.drag(level, 0.8f);
		Phone.await(() -> { synchronized (second) { return second.cloud[4] == level.getProgress(); } });
		SeekBar duration = (SeekBar) view(activity, R.id.galritia_cloud_thunder_time_control_seekbar);
		// Dragging the duration bar to its end must make index 6 equal 100 on both lights.
		Phone.drag(duration, 1f);
		Phone.await(() -> { synchronized (first) { synchronized (second) { return first.cloud[6] == 100 && second.cloud[6] == 100; } } });

		// Turning run-now off deletes the type 3 row and sends 3. Turning it on again and then
		// destroying the activity also sends 3, so leaving the screen stops a running cloud.
		Phone.press(view(activity, R.id.galritia_cloud_thunder_runNow_switch_img));
		assertNull(helper.getData(3));
		awaitBoth(light -> light.cloud, 3);

		Phone.press(view(activity, R.id.galritia_cloud_thunder_runNow_switch_img));
		awaitBoth(light -> light.cloud, 1);
		controller.pause().stop().destroy();
		awaitBoth(light -> light.cloud, 3);
	}

	@Test
	public void cloudRunAutoAsksWhenTheThunderWindowOverlaps() throws Exception {
		GalritiaCloudThunderActivity activity = open(CLOUD).get();
		int auto = R.id.galritia_cloud_thunder_runAuto_switch_img;
		// Auto on sends 0, and auto off sends 4 and leaves no type 3 row, all before any thunder
		// window exists to conflict with.
		Phone.press(view(activity, auto));
		awaitBoth(light -> light.cloud, 0);
		Phone.press(view(activity, auto));
		awaitBoth(light -> light.cloud, 4);
		assertNull(helper.getData(3));

		// A thunder row spanning the whole day makes the next auto press ask first. A negative
		// answer keeps the thunder row, stores is_cloud_auto as false and leaves the switch drawn
		// off. A positive answer deletes the thunder row and stores a cloud row with isStratAuto
		// set.
		helper.insertData(window(2, "00:00", "23:59"));
		Phone.press(view(activity, auto));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prefs.getBoolean("is_cloud_auto", true));
		assertEquals(R.drawable.galritia_switch_off, switchImage(activity, auto));
		assertNotNull(helper.getData(2));

		Phone.press(view(activity, auto));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(helper.getData(2));
		assertTrue(((GalritiaDataBaseBean) helper.getData(3)).isStratAuto);
		awaitBoth(light -> light.cloud, 0);
	}

	@Test
	public void cloudModeButtonsSwitchToThunderAndOpenTheSchedule() throws Exception {
		GalritiaCloudThunderActivity activity = open(CLOUD).get();
		// The timer control is looked up before the fragments swap, and a click on that same
		// reference later still opens the schedule.
		View timer = view(activity, R.id.galritia_main_timer_btn_layout);
		Phone.press(view(activity, R.id.galritia_cloud_thunder_runNow_switch_img));
		awaitBoth(light -> light.cloud, 1);
		// Pressing the thunder button while the cloud runs sends 3 to both lights. The thunder
		// fragment then takes the container and the header shows the thunder text.
		view(activity, R.id.galritia_main_thunder_btn_layout).performClick();
		Phone.idle();
		awaitBoth(light -> light.cloud, 3);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.galritia_thunder_cloud_fragment_container) != null);
		assertEquals(activity.getString(R.string.galritia_light_control_thunder_text),
				((TextView) view(activity, R.id.galritia_header_txt)).getText().toString());
		view(activity, R.id.galritia_main_cloud_btn_layout).performClick();
		Phone.idle();
		// The schedule screen gets the same ip extra, and this activity finishes rather than
		// staying under it.
		timer.performClick();
		Intent schedule = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalritiaTimeActivity.class.getName(), schedule.getComponent().getClassName());
		assertEquals(IPS, schedule.getStringExtra("ip"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thunderRunNowSendsAndResendsTheLevelAndOffStopsIt() throws Exception {
		GalritiaCloudThunderActivity activity = open(THUNDER).get();
		// Opening with mode 1 puts GalritiaThunderFragment first in the fragment manager, and
		// run-now stores a type 2 row.
		assertTrue(activity.getFragmentManager().getFragments().get(0) instanceof GalritiaThunderFragment);
		Phone.press(view(activity, R.id.galritia_cloud_thunder_runNow_switch_img));
		assertNotNull(helper.getData(2));
		awaitBoth(light -> light.thunder, 1);
		SeekBar level = (SeekBar) view(activity, R.id.galritia_cloud_thunder_control_seekbar);
		// A 20% drag must reach index 4 of both lights as the bar's progress, and the label beside
		// the bar shows that progress with a percent sign.
		Phone.drag(level, 0.2f);
		Phone.await(() -> { synchronized (first) { synchronized (second) {
			return first.thunder[4] == level.getProgress() && second.thunder[4] == level.getProgress(); } } });
		assertEquals(level.getProgress() + "%", ((TextView) view(activity, R.id.galritia_cloud_thunder_control_text)).getText().toString());
		Phone.press(view(activity, R.id.galritia_cloud_thunder_runNow_switch_img));
		assertNull(helper.getData(2));
		awaitBoth(light -> light.thunder, 3);
	}

	@Test
	public void thunderRunAutoAsksWhenTheCloudWindowOverlapsAndLeavingStopsIt() throws Exception {
		ActivityController<GalritiaCloudThunderActivity> controller = open(THUNDER);
		GalritiaCloudThunderActivity activity = controller.get();
		int auto = R.id.galritia_cloud_thunder_runAuto_switch_img;
		// A cloud row spanning the whole day is stored before the first auto press, so even that
		// press asks. The refusal is recorded under is_auto rather than is_cloud_auto.
		helper.insertData(window(3, "00:00", "23:59"));
		Phone.press(view(activity, auto));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prefs.getBoolean("is_auto", true));
		assertEquals(R.drawable.galritia_switch_off, switchImage(activity, auto));
		Phone.press(view(activity, auto));
		// Accepting deletes the cloud row and keeps a thunder row. Auto off then sends 4 and
		// deletes the thunder row, and a later auto on followed by leaving the screen sends 3.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(helper.getData(3));
		assertNotNull(helper.getData(2));
		awaitBoth(light -> light.thunder, 0);
		Phone.press(view(activity, auto));
		awaitBoth(light -> light.thunder, 4);
		assertNull(helper.getData(2));

		Phone.press(view(activity, auto));
		awaitBoth(light -> light.thunder, 0);
		controller.pause().stop().destroy();
		awaitBoth(light -> light.thunder, 3);
	}

	@Test
	public void thunderPickersApplyTheWindowAndCheckItAgainstTheCloud() throws Exception {
		GalritiaCloudThunderActivity activity = open(THUNDER).get();
		Phone.press(view(activity, R.id.galritia_cloud_thunder_runNow_switch_img));
		awaitBoth(light -> light.thunder, 1);
		// The thunder array takes the window at the same indexes as the cloud one.
		pickWindow(activity, 0, 11, 5);
		Phone.await(() -> { synchronized (second) { return second.thunder[0] == 0 && second.thunder[2] == 11 && second.thunder[3] == 5; } });
		assertEquals("11:05", ((GalritiaDataBaseBean) helper.getData(2)).endTime);

		// A 12:00 start after the 11:05 end is answered positively, which stores the new start and
		// sends hour 12 to the first light.
		view(activity, R.id.galritia_cloud_thunder_control_timerpicker_from_layout).performClick();
		Phone.pick(12, 0);
		assertEquals("12:00", text(activity, R.id.galritia_cloud_thunder_control_timer_text_from));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("12:00", ((GalritiaDataBaseBean) helper.getData(2)).beginTime);
		Phone.await(() -> { synchronized (first) { return first.thunder[0] == 12; } });

		// Run-now is switched off and auto on before a whole-day cloud row is inserted. Picking a
		// 01:00 start then asks with the replace-thunder text, and accepting deletes the cloud
		// row.
		Phone.press(view(activity, R.id.galritia_cloud_thunder_runNow_switch_img));
		Phone.press(view(activity, R.id.galritia_cloud_thunder_runAuto_switch_img));
		awaitBoth(light -> light.thunder, 0);
		helper.insertData(window(3, "00:00", "23:59"));
		view(activity, R.id.galritia_cloud_thunder_control_timerpicker_from_layout).performClick();
		Phone.pick(1, 0);
		assertEquals(activity.getString(R.string.galritia_dialog_content_replace_time_thunder),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(helper.getData(3));
	}

	@Test
	public void thunderButtonsPickTheEndSwitchToCloudAndOpenTheSchedule() throws Exception {
		GalritiaCloudThunderActivity activity = open(THUNDER).get();
		// The run button opens a time picker whose answer fills the to field, here 23:58.
		view(activity, R.id.galritia_cloud_thunder_control_run_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Phone.pick(23, 58);
		assertEquals("23:58", ((TextView) view(activity, R.id.galritia_cloud_thunder_control_timer_text_to)).getText().toString());
		View timer = view(activity, R.id.galritia_main_timer_btn_layout);
		Phone.press(view(activity, R.id.galritia_cloud_thunder_runAuto_switch_img));
		awaitBoth(light -> light.thunder, 0);
		// With auto running, switching to cloud sends 3 to both lights' thunder setting and shows
		// the cloud header text.
		view(activity, R.id.galritia_main_cloud_btn_layout).performClick();
		Phone.idle();
		awaitBoth(light -> light.thunder, 3);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.galritia_thunder_cloud_fragment_container) != null);
		assertEquals(activity.getString(R.string.galritia_light_control_cloud_text),
				((TextView) view(activity, R.id.galritia_header_txt)).getText().toString());
		timer.performClick();
		assertEquals(GalritiaTimeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
