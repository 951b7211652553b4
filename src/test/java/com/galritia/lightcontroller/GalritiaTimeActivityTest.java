/*
 * Drives the schedule screen under Robolectric against the two lights that LightsTest runs. It
 * checks each tab's default points, marking, adding and removing rows within bounds, retiming with
 * re-sorting, and editing a row's levels through the manual screen. It also covers the preview
 * animation and the save and download round trip through the database, shared preferences and the
 * lights' stored schedules. Helpers read the shown fragment's list by asking its adapter for fresh
 * row views, and read the chart's private point list by reflection. Marks live in the static
 * GalritiaTimeListAdapter.beans, which is cleared before each test.
 */
package com.galritia.lightcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galritia.lightcontroller.adapter.GalritiaTimeListAdapter;
import com.galritia.lightcontroller.data.GalritiaDataBaseBean;
import com.galritia.lightcontroller.data.GalritiaListBean;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;
import com.galritia.lightcontroller.widget.GalritiaLightChartView;
import com.galritia.lightcontroller.widget.GalritiaLightLineView;
import com.seltavik.lightcontroller.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import light.LightStandIn;

@RunWith(RobolectricTestRunner.class)
public class GalritiaTimeActivityTest extends LightsTest {

	@Before
	public void noMarks() {
		// The list is static and outlives each activity, so marks left by one test would change
		// which rows the next test's minus button removes.
		GalritiaTimeListAdapter.beans.clear();
	}

	/** As the home tab's schedule button starts it. */
	private static GalritiaTimeActivity open(int index) {
		// Both light addresses travel in "ip" joined by ';', and "index" picks the tab. setup()
		// runs the lifecycle through resume, and idle() drains the main looper so posted fragment
		// work has finished before callers search for the shown fragment.
		Intent intent = new Intent(Phone.context(), GalritiaTimeActivity.class);
		intent.putExtra("ip", IPS);
		intent.putExtra("index", index);
		GalritiaTimeActivity activity = Robolectric.buildActivity(GalritiaTimeActivity.class, intent).setup().get();
		Phone.idle();
		return activity;
	}

	private static ListView list(Activity activity) {
		// The search is limited to the fragment that is not hidden, because each tab keeps its own
		// fragment with the same view ids and activity.findViewById would search hidden tabs too.
		return Phone.shownFragment(activity).findViewById(R.id.galritia_time_table_content_listview);
	}

	private static View row(Activity activity, int position) {
		ListView list = list(activity);
		// Asking the adapter with no convertView builds a new row from its current data, so any
		// position can be checked whether or not it is laid out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String time(Activity activity, int position) {
		return ((TextView) row(activity, position).findViewById(R.id.galritia_time_table_time_txt)).getText().toString();
	}

	private static List<String> times(Activity activity) {
		List<String> times = new ArrayList<String>();
		// The count is read again on every pass, so the result always matches the adapter as it
		// stands when called.
		for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
			times.add(time(activity, i));
		}
		return times;
	}

	private static void click(Activity activity, int id) {
		Phone.shownFragment(activity).findViewById(id).performClick();
		Phone.idle();
	}

	private static void mark(Activity activity, int position) {
		// The number cell's listener toggles the row in GalritiaTimeListAdapter.beans; two clicks
		// on one row leave it unmarked.
		row(activity, position).findViewById(R.id.galritia_time_table_number_layout).performClick();
	}

	@SuppressWarnings("unchecked")
	private static List<GalritiaListBean> chart(Activity activity) throws Exception {
		// The chart keeps its own list of points, so reading it shows whether the chart followed
		// changes made in the list.
		Field beans = GalritiaLightChartView.class.getDeclaredField("beans");
		beans.setAccessible(true);
		return (List<GalritiaListBean>) beans.get(Phone.shownFragment(activity).findViewById(R.id.galritia_time_light_chart));
	}

	@Test
	public void eachTabShowsItsDefaultPoints() {
		GalritiaTimeActivity activity = open(0);
		assertEquals(5, list(activity).getAdapter().getCount());
		assertEquals("20:00", time(activity, 0));
		activity.findViewById(R.id.galritia_time_lps_btn).performClick();
		Phone.idle();
		assertEquals(6, list(activity).getAdapter().getCount());
		assertEquals("21:00", time(activity, 0));
		activity.findViewById(R.id.galritia_time_sps_btn).performClick();
		Phone.idle();
		assertEquals(4, list(activity).getAdapter().getCount());
		assertEquals("22:00", time(activity, 0));
	}

	@Test
	public void aRecreatedScreenKeepsOneFragmentPerTab() {
		Intent intent = new Intent(Phone.context(), GalritiaTimeActivity.class).putExtra("ip", IPS);
		org.robolectric.android.controller.ActivityController<GalritiaTimeActivity> controller =
				Robolectric.buildActivity(GalritiaTimeActivity.class, intent).setup();
		controller.get().findViewById(R.id.galritia_time_lps_btn).performClick();
		Phone.idle();
		// Recreating after lps has been shown brings both fragments back from saved state.
		// Clicking lps again must reuse the restored one, leaving exactly two fragments and still
		// 6 points.
		controller.recreate();
		Phone.idle();
		GalritiaTimeActivity activity = controller.get();
		activity.findViewById(R.id.galritia_time_lps_btn).performClick();
		Phone.idle();
		assertEquals(2, activity.getFragmentManager().getFragments().size());
		assertEquals(6, list(activity).getAdapter().getCount());
	}

	@Test
	public void markingAddingAndRemovingKeepBetweenThreeAnd24Points() throws Exception {
		GalritiaTimeActivity activity = open(0);
		// Clicking the same row twice toggles it on and then off, leaving no marks.
		mark(activity, 1);
		mark(activity, 1);
		assertEquals(0, GalritiaTimeListAdapter.beans.size());
		// Rows 1, 2 and 3 of the 5 points are clicked, but only two marks are kept: at least three
		// points must remain, and 5 − 3 = 2.
		mark(activity, 1);
		mark(activity, 2);
		mark(activity, 3);
		assertEquals(2, GalritiaTimeListAdapter.beans.size());
		// Minus removes the two marked rows, 17:00 and 13:00, from 20:00, 17:00, 13:00, 10:00,
		// 08:00.
		click(activity, R.id.galritia_time_minus_btn);
		assertEquals(List.of("20:00", "10:00", "08:00"), times(activity));
		// At the minimum of three points, minus leaves the list unchanged.
		click(activity, R.id.galritia_time_minus_btn);
		assertEquals(3, list(activity).getAdapter().getCount());

		// Add puts the new point first at 21:00, an hour after the latest point, 20:00.
		click(activity, R.id.galritia_time_add_btn);
		assertEquals(List.of("21:00", "20:00", "10:00", "08:00"), times(activity));
		// Twenty-five adds from 4 points would reach 29, so this shows the count stops at 24.
		for (int i = 0; i < 25; i++) {
			click(activity, R.id.galritia_time_add_btn);
		}
		assertEquals(24, list(activity).getAdapter().getCount());
		click(activity, R.id.galritia_time_minus_btn);
		assertEquals(23, list(activity).getAdapter().getCount());
		// The chart's point count drops with the list, from 24 to 23.
		assertEquals(23, chart(activity).size());
	}

	@Test
	public void retimingARowSortsTheList() {
		GalritiaTimeActivity activity = open(0);
		// Row 4 holds 08:00. Retiming it to 21:30 moves it to the top, so the list stays latest
		// first.
		row(activity, 4).findViewById(R.id.galritia_time_table_time_txt).performClick();
		Phone.pick(21, 30);
		assertEquals(List.of("21:30", "20:00", "17:00", "13:00", "10:00"), times(activity));
	}

	@Test
	public void detailsEditStepsWithinZeroTo100AndComesBackIntoTheRow() throws Exception {
		GalritiaTimeActivity activity = open(0);
		// Clicking the row body starts the manual screen for a result in details mode, carrying
		// row 2 (13:00).
		row(activity, 2).findViewById(R.id.galritia_timer_table_item).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertTrue(request.getBooleanExtra("details_mode", false));
		GalritiaManualActivity details = Robolectric.buildActivity(GalritiaManualActivity.class, request).setup().get();
		assertEquals(80, GalritiaManualActivityTest.level(details, 0));
		// Worked steps: channel a goes from 80 to 81 and channel c drops one step to 69. Channel d
		// is set to 100 and plus keeps it there, and channel e is set to 0 and minus keeps it
		// there, so each level stays within 0 to 100.
		details.findViewById(R.id.cha_plus).performClick();
		details.findViewById(R.id.chc_minus).performClick();
		((SeekBar) details.findViewById(GalritiaManualActivityTest.SEEKBARS[3])).setProgress(100);
		details.findViewById(R.id.chd_plus).performClick();
		((SeekBar) details.findViewById(GalritiaManualActivityTest.SEEKBARS[4])).setProgress(0);
		details.findViewById(R.id.che_minus).performClick();
		details.findViewById(R.id.galritia_manual_save_btn).performClick();
		assertTrue(details.isFinishing());

		// The manual screen's result intent is handed back as the answer to the same request, as
		// the system would do once the manual screen finishes.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(details).getResultIntent());
		Phone.idle();
		View edited = row(activity, 2);
		int[] expected = {81, 80, 69, 100, 0, 60};
		int[] cells = {R.id.galritia_timer_table_cha_txt, R.id.galritia_timer_table_chb_txt, R.id.galritia_timer_table_chc_txt,
				R.id.galritia_timer_table_chd_txt, R.id.galritia_timer_table_che_txt, R.id.galritia_timer_table_chf_txt};
		for (int i = 0; i < 6; i++) {
			assertEquals(String.valueOf(expected[i]), ((TextView) edited.findViewById(cells[i])).getText().toString());
		}
		// The edit changes the levels only, so the row keeps 13:00 and its place, and the chart's
		// point at index 2 carries the new values.
		assertEquals("13:00", time(activity, 2));
		GalritiaListBean charted = chart(activity).get(2);
		assertEquals(81, charted.lightChA);
		assertEquals(100, charted.lightChD);
	}

	/**
	 * Reads a private int field by reflection; the same name can be looked up on each view class.
	 */
	private static int field(Class<?> type, View view, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(view);
	}

	@Test
	public void previewStartsEveryLightAndStopsOnTheButtonOrAtTheEnd() throws Exception {
		// Tab 1 shows the lps points. The line drawn during preview must use the chart's xPoint
		// and xScale, so both views map times to the same horizontal positions.
		GalritiaTimeActivity activity = open(1);
		View chartView = Phone.shownFragment(activity).findViewById(R.id.galritia_time_light_chart);
		View lineView = Phone.shownFragment(activity).findViewById(R.id.galritia_time_light_line);
		for (String name : new String[] {"xPoint", "xScale"}) {
			assertEquals(field(GalritiaLightChartView.class, chartView, name), field(GalritiaLightLineView.class, lineView, name));
		}
		click(activity, R.id.galritia_time_review_btn);
		// Each light's preview flag is read under that light's own lock, because the lights update
		// it from their own threads.
		Phone.await(() -> { synchronized (first) { synchronized (second) { return first.preview && second.preview; } } });
		ProgressBar progress = Phone.shownFragment(activity).findViewById(R.id.galritia_time_review_progressbar);
		assertEquals(View.VISIBLE, Phone.shownFragment(activity).findViewById(R.id.galritia_time_light_line).getVisibility());
		// Progress reaching 2 shows the animation is running before it is stopped.
		Phone.await(() -> progress.getProgress() >= 2);
		// The stop button must end preview on both lights and hide the line again.
		click(activity, R.id.galritia_time_review_btn_1);
		Phone.await(() -> { synchronized (first) { synchronized (second) { return !first.preview && !second.preview; } } });
		assertEquals(View.GONE, Phone.shownFragment(activity).findViewById(R.id.galritia_time_light_line).getVisibility());

		click(activity, R.id.galritia_time_review_btn);
		Phone.await(() -> { synchronized (first) { return first.preview; } });
		Phone.await(() -> progress.getProgress() >= 1);
		// Forcing progress to 40 must move the line view's distance to exactly 7, and forcing 99
		// must end the preview on both lights and show the start button again.
		progress.setProgress(40);
		Field distance = GalritiaLightLineView.class.getDeclaredField("distance");
		distance.setAccessible(true);
		View line = Phone.shownFragment(activity).findViewById(R.id.galritia_time_light_line);
		// BooleanSupplier cannot throw checked exceptions, so the reflective read wraps
		// IllegalAccessException in an AssertionError.
		Phone.await(() -> { try { return distance.getFloat(line) == 7f; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
		progress.setProgress(99);
		Phone.await(() -> { synchronized (first) { synchronized (second) { return !first.preview && !second.preview; } } });
		assertEquals(View.VISIBLE, Phone.shownFragment(activity).findViewById(R.id.galritia_time_review_btn).getVisibility());
	}

	@Test
	public void saveStoresSendsAndClosesAndDownloadBringsItBack() throws Exception {
		GalritiaTimeActivity activity = open(0);
		// One add gives six points, starting at 21:00.
		click(activity, R.id.galritia_time_add_btn);
		List<String> saved = times(activity);
		click(activity, R.id.galritia_time_save_btn);
		assertTrue(activity.isFinishing());
		// Tab 0 saves into database row 4 with its times joined by ';', latest first, and records
		// 4 as current_type.
		GalritiaDataBaseBean row = (GalritiaDataBaseBean) new GalritiaDatabaseOpenHelper(activity).getData(4);
		assertEquals("21:00;20:00;17:00;13:00;10:00;08:00", row.beginTime);
		assertEquals(4, activity.getSharedPreferences("main_shared", Context.MODE_PRIVATE).getInt("current_type", -1));
		for (LightStandIn.Light light : List.of(first, second)) {
			Phone.await(() -> { synchronized (light) { return light.schedule.size() == 6; } });
			synchronized (light) {
				// Each light receives six entries in the opposite order: entry 0 is 08:00 with
				// every level at 10, and entry 5 is 21:00 with every level at 50.
				assertEquals(List.of(8, 0, 10, 10, 10, 10, 10, 10, 1), toList(light.schedule.get(0)));
				assertEquals(List.of(21, 0, 50, 50, 50, 50, 50, 50, 0x0B), toList(light.schedule.get(5)));
			}
		}

		GalritiaTimeActivity again = open(0);
		// Minus first removes a point, so only the download can bring the list back to the six
		// saved points, including the 50 in channel f of the 21:00 row.
		click(again, R.id.galritia_time_minus_btn);
		click(again, R.id.galritia_time_timer_download_btn);
		Phone.await(() -> list(again).getAdapter().getCount() == 6);
		assertEquals(saved, times(again));
		assertEquals("50", ((TextView) row(again, 0).findViewById(R.id.galritia_timer_table_chf_txt)).getText().toString());

		// Saving from the lps tab stores type 5 and database row 5, so each tab has its own row.
		again.findViewById(R.id.galritia_time_lps_btn).performClick();
		Phone.idle();
		click(again, R.id.galritia_time_save_btn);
		assertEquals(5, again.getSharedPreferences("main_shared", Context.MODE_PRIVATE).getInt("current_type", -1));
		assertFalse(new GalritiaDatabaseOpenHelper(again).getData(5) == null);
	}

	/**
	 * Boxes the array so assertEquals can compare it with a List.of value.
	 */
	private static List<Integer> toList(int[] values) {
		List<Integer> list = new ArrayList<Integer>();
		for (int value : values) {
			list.add(value);
		}
		return list;
	}
}
